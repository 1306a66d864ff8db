// Stand-in for install4j's launcher API (com.install4j.api.launcher), which no registry serves.
// The install4j runtime passes later launches of the program to this listener; here the listener is only kept.
package com.install4j.api.launcher;

public class StartupNotification {

    public interface Listener {
        void startupPerformed(String parameters);
    }

    private static Listener listener;

    public static void registerStartupListener(Listener startupListener) {
        listener = startupListener;
    }
}
