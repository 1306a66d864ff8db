package com.selmero.client.ui;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static com.selmero.client.net.ServiceTest.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program started as users start it, in its own process
 */
class MainAppTest {

    /**
     * False while the log doesn't exist yet or can't be read, so polling can start before the
     * process writes it.
     */
    static boolean logShows(File log, String text) {
        try {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Connecting and closing is the whole exit request: the program then exits, as the log check
     * after waitFor shows.
     */
    static boolean exitSocketAnswers() {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), 56789)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void emptyUserDirStartsAtWelcomeScreenAndExitSocketEndsProgram() throws Exception {
        // An empty user dir means no stored settings, hence the welcome screen.
        File userDir = Files.createTempDirectory("computta-user").toFile();
        File log = new File("target/main-app-test.log");
        // the entry that the restarter starts the program through
        Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dcomputta.userDir=" + userDir,
                "com.install4j.api.launcher.ApplicationLauncher", "com.selmero.client.ui.MainApp")
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            await(() -> logShows(log, "UI: Setting screen: WelcomeScreen"));
            // Up to about 10 s for the socket to open; the first connection that succeeds is also
            // the exit request.
            for (int i = 0; i < 100 && !exitSocketAnswers(); i++) Thread.sleep(100);
            assertTrue(program.waitFor(20, TimeUnit.SECONDS));
            assertTrue(logShows(log, "Exiting by request from exit socket"));
        } finally {
            // Ends the process if it never exited, so a failed test leaves nothing running.
            program.destroyForcibly();
        }
    }
}
