package com.selmero.client.exetools;

import com.selmero.client.logic.WorldManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A started program: its output lines and its exit code go to onOutput and onExit
 */
public abstract class ExecProcess {

    public static class ExecNotAccessibleException extends IOException {
        public ExecNotAccessibleException(File file) {
            super("Program is missing or not executable: " + file);
        }
    }

    /**
     * Windows' CreateProcess failed with an error code
     */
    public static class WinCreateProcessException extends IOException {
        /**
         * Windows error codes that most likely mean a scanner blocked or removed the program.
         */
        private static final List<Integer> AntivirusCodes = Arrays.asList(5, 225, 226); // access denied, virus infected, virus deleted
        public final int code;

        public WinCreateProcessException(int code, IOException cause) {
            super(cause.getMessage(), cause);
            this.code = code;
        }

        public boolean isLikelyAntivirus() {
            return AntivirusCodes.contains(code);
        }
    }

    /**
     * On Windows, a failed launch carries this text in the IOException message, and the number is
     * the Windows error code.
     */
    private static final Pattern CreateProcessError = Pattern.compile("CreateProcess error=(\\d+)");

    private final Exec exec;
    private Process process;
    private Thread waiter;
    private volatile boolean exited;
    /**
     * The count starts at 0, so await returns at once before any run has started.
     */
    private volatile CountDownLatch exitDelivered = new CountDownLatch(0);

    protected ExecProcess(Exec exec) {
        this.exec = exec;
    }

    protected Logger getLogger() {
        return LoggerFactory.getLogger(getClass());
    }

    /**
     * Variables added to the program's environment
     */
    protected Map<String, String> envVars() {
        return Collections.emptyMap();
    }

    protected void onOutput(String line, boolean stdout) {
    }

    protected void onExit(int code) {
    }

    /**
     * Starts the program with the arguments and returns at once
     */
    protected synchronized void start(List<String> args) throws IOException {
        File file = exec.getFile();
        if (!file.canExecute()) {
            throw new ExecNotAccessibleException(file);
        }
        List<String> command = new ArrayList<>();
        command.add(file.getPath());
        command.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(command).directory(file.getParentFile());
        builder.environment().putAll(envVars());
        getLogger().info("Starting " + command);
        try {
            process = builder.start();
        } catch (IOException e) {
            // String.valueOf covers an exception that has no message.
            Matcher m = CreateProcessError.matcher(String.valueOf(e.getMessage()));
            // Failures without a Windows code are rethrown unchanged.
            throw m.find() ? new WinCreateProcessException(Integer.parseInt(m.group(1)), e) : e;
        }
        // Reset only after a successful launch. A failed start leaves the previous run's flags and
        // latch as they were.
        exited = false;
        // Each run gets a new latch, so kill waits for this run's onExit and not an earlier one's.
        exitDelivered = new CountDownLatch(1);
        // Registered so the shutdown hook can kill it.
        WorldManager.getInstance().execStarted(this);

        // The local copy keeps the waiter on this run's process even if start is called again.
        Process p = process;
        Thread out = readLines(p.getInputStream(), true);
        Thread err = readLines(p.getErrorStream(), false);
        waiter = new Thread(() -> {
            try {
                int code = p.waitFor();
                // Both readers are joined first, so every output line reaches onOutput before
                // onExit gets the code.
                out.join();
                err.join();
                getLogger().info(exec + " exited with code " + code);
                exited = true;
                onExit(code);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Counted down even when interrupted, so kill never waits on a waiter that gave
                // up.
                exitDelivered.countDown();
            }
        }, exec + "-waiter");
        waiter.start();
    }

    private Thread readLines(InputStream is, boolean stdout) {
        Thread t = new Thread(() -> {
            // Each stream has its own thread, so a full stdout or stderr pipe can't stall the
            // child. The loop ends at end of stream.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    onOutput(line, stdout);
                }
            } catch (Exception e) {
                // A read error ends only this reader. The waiter still joins it and goes on.
                getLogger().debug("Output of " + exec + " closed: " + e);
            }
        }, exec + (stdout ? "-out" : "-err"));
        t.start();
        return t;
    }

    public boolean isRunning() {
        return process != null && process.isAlive();
    }

    public boolean isExited() {
        return exited;
    }

    /**
     * Ends the program; when it returns, the program is gone and its exit is delivered
     */
    public void kill() {
        Process p;
        synchronized (this) {
            p = process;
        }
        if (p == null) {
            return;
        }
        // Children are signalled before the parent, while they can still be found as its
        // descendants.
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
        try {
            // Gives a five-second grace period before forcing the tree down.
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly().waitFor();
            }
            // onExit runs on the waiter. Awaiting its own latch from there would never return.
            if (Thread.currentThread() != waiter) {
                exitDelivered.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
