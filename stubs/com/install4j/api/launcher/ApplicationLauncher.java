// Stand-in for install4j's launcher API (com.install4j.api.launcher), which no registry serves.
// The restarter id that MainApp.restartNow uses starts this same program again as a new process, with the running
// program's computta.* system properties, once the running program has exited (as install4j's restarter does) unless
// the launch blocks;
// any other id (install4j's own updater) needs the install4j runtime, which is absent.
package com.install4j.api.launcher;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationLauncher {

    public static final String RESTARTER_ID = "497";
    private static final String MAIN_CLASS = "com.selmero.client.ui.MainApp";
    private static final String WAIT_FOR_PID = "install4j.launcherPid";

    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();
    }

    public static void launchApplication(String id, String[] arguments, boolean blocking, Callback callback) throws IOException {
        if (!RESTARTER_ID.equals(id)) {
            throw new IOException("install4j runtime is absent: can't launch application " + id);
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath()));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("computta.")) {
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        if (!blocking) {
            command.add("-D" + WAIT_FOR_PID + "=" + ProcessHandle.current().pid());
        }
        command.addAll(Arrays.asList(ApplicationLauncher.class.getName(), MAIN_CLASS));
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (blocking) {
            try {
                int code = process.waitFor();
                if (callback != null) {
                    callback.exited(code);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // the program's class path: its class loader's (under mvn exec:java) or the JVM's
    private static String classPath() {
        ClassLoader loader = ApplicationLauncher.class.getClassLoader();
        if (!(loader instanceof URLClassLoader)) {
            return System.getProperty("java.class.path");
        }
        List<String> entries = new ArrayList<>();
        for (URL url : ((URLClassLoader) loader).getURLs()) {
            entries.add(new File(url.getPath()).getPath());
        }
        return String.join(File.pathSeparator, entries);
    }

    // The restarted process enters here (a JavaFX Application can't be the launcher's main class on the class path)
    // once the process that launched it has exited
    public static void main(String[] args) throws Exception {
        String launcherPid = System.getProperty(WAIT_FOR_PID);
        if (launcherPid != null) {
            ProcessHandle.of(Long.parseLong(launcherPid)).ifPresent(launcher -> launcher.onExit().join());
        }
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
