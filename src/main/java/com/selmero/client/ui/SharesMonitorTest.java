/*
 * Runs SharesMonitor on its own as a JavaFX application through the nested Test class, for manual
 * visual checks. A background thread feeds four share paths random values in [0, 6) every second
 * and prints the monitor's visibility state. Closing the window swaps in an empty scene instead of
 * exiting, and a scheduler reopens the stage every 20 seconds.
 */
package com.selmero.client.ui;

import com.selmero.common.util.Utils;
import com.selmero.fx.SharesMonitor;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class SharesMonitorTest {

    public static class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            // Implicit exit is off so that closing the window keeps the runtime alive for the
            // scheduled reopen.
            Platform.setImplicitExit(false);

            SharesMonitor monitor = new SharesMonitor(MainApp.getResourceBundle());

            Scene scene = new Scene(monitor);
            primaryStage.setScene(scene);
            primaryStage.show();

            new Thread(() -> {
                Random random = new Random();
                while (true) {
                    System.out.println(monitor.isVisible() + ", " + monitor.getScene().getWindow() + ", " + primaryStage.isShowing());
                    // startShare is called directly from this background thread, once per path per
                    // second.
                    monitor.startShare(monitor.cpuPath, 6 * random.nextDouble());
                    monitor.startShare(monitor.gpuPath, 6 * random.nextDouble());
                    monitor.startShare(monitor.devicesPath, 6 * random.nextDouble());
                    monitor.startShare(monitor.friendsPath, 6 * random.nextDouble());
                    Utils.sleep(1000);
                }
            }).start();

            primaryStage.setOnCloseRequest(w -> {
                // Closing replaces the monitor with an empty pane, so the next scheduled show
                // brings back a blank window.
                primaryStage.setScene(new Scene(new Pane()));
            });

            // First runs after 20 s, then 20 s after each previous run ends; show is queued onto
            // the FX thread.
            Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
                System.out.println("SHOW");
                Platform.runLater(primaryStage::show);
            }, 20, 20, TimeUnit.SECONDS);
        }

        public static void main(String[] args) throws Exception {
            // Forces the whole default locale to US before launch.
            Locale.setDefault(Locale.US);
            launch(args);
        }
    }

}
