/*
 * Starts the desktop client's JavaFX window, system tray icon and background helper threads, and
 * swaps FXML screens into the stage. start picks the first screen from WorldManager state: welcome
 * first, then email while credentials are missing, else main. It wires close and iconify events so
 * the window hides to the tray, and it shows the stage unless launched with minimized=true. INST
 * publishes the running instance, and static helpers build FXML loaders and read strings from a
 * bundle that is cached after the first load. Restarts go through the install4j launcher, and a
 * loopback socket connection or a close request while hidden ends the process.
 */
package com.selmero.client.ui;

import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.StartupNotification;
import com.sun.javafx.scene.text.GlyphList;
import com.selmero.client.config.BuildInfo;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.util.SystemHealthMonitor;
import com.selmero.client.util.SystemInfo;
import com.selmero.common.util.I18N;
import com.selmero.common.util.Utils;
import com.selmero.fx.ComputtaHeader;

import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApp extends Application implements StartupNotification.Listener {

    static {
        // Static initializers run in textual order, so this property is set before the logger
        // field below makes Logback read its configuration.
        System.setProperty("logback.configurationFile", "logback-client.xml");
    }

    private static final Logger logger = LoggerFactory.getLogger(MainApp.class);

    /**
     * Assigned in start and stays null until start reaches that point.
     */
    public static MainApp INST;

    public Stage primaryStage;
    public BorderPane rootLayout;
    public final Tray tray = new Tray();

    /**
     * Set only when start honoured the minimized parameter and left the stage unshown.
     */
    public boolean minimizedFlag = false;

    @Override
    public void start(Stage primaryStage) {
        try {
            logger.info("UI: Starting main app...");

            // A failure here is logged and startup continues without the relaunch notifications
            // handled by startupPerformed.
            try {
                StartupNotification.registerStartupListener(this);
            } catch (Exception e) {
                logger.error("registerStartupListener failed", e);
            }

            try {
                // If the default locale's sample glyph can't be drawn, the whole UI falls back to
                // US English; an error thrown by the probe leaves the locale unchanged.
                if (!isLocaleFontRenderSupported()) {
                    logger.warn("Locale font couldn't be rendered, falling back to English: " + Locale.getDefault());
                    Locale.setDefault(Locale.US);
                }
            } catch (Throwable e) {
                logger.error("isLocaleFontRenderSupported() error: ", e);
            }

            // ".minor" is appended only when versionMinor is non-null and non-empty: version "2"
            // with minor "5" gives "2.5", and with minor "" gives "2".
            ComputtaHeader.setVersionInfo(
                    BuildInfo.version + (BuildInfo.versionMinor != null && !BuildInfo.versionMinor.isEmpty() ? "." + BuildInfo.versionMinor : ""),
                    BuildInfo.buildTime,
                    BuildInfo.buildHash,
                    WorldManager.getInstance().getDeviceId()
            );

            INST = this;

            // With implicit exit off, hiding the last window does not end the JavaFX runtime,
            // which the tray-only hidden state relies on.
            Platform.setImplicitExit(false);

            setupExitCommandSocket();

            SystemHealthMonitor.start();

            this.primaryStage = primaryStage;
            this.primaryStage.setTitle("Computta");

            boolean noMinimized = false;
            // The welcome and email screens always open visibly, even when minimized=true was
            // requested, so the user sees them.
            if (WorldManager.getInstance().state.get() == WorldManager.State.Initial) {
                logger.warn("Disable minimized option for WelcomeScreen");
                noMinimized = true;

                setScreen("WelcomeScreen");
            } else if (WorldManager.getInstance().getStorage().get().userEmail == null || WorldManager.getInstance().getStorage().get().passHash == null) {
                logger.warn("Disable minimized option for EmailScreen");
                noMinimized = true;

                setScreen("EmailScreen");
            } else {
                setScreen("MainScreen");
            }

            // The first close request only hides the window to the tray; a close request that
            // arrives while the stage is already hidden exits the process.
            primaryStage.setOnCloseRequest(w -> {
                if (primaryStage.isShowing()) {
                    logger.info("Window is visible, minimizing it on close request...");
                    hideMainWindow();
                } else {
                    logger.info("Window is minimized, exiting on close request...");
                    try {
                        System.exit(0);
                    } catch (Exception e1) {
                        logger.error("Stop error: ", e1);
                    }
                }
            });
            // Minimizing to the taskbar is turned into hiding, so a window that is not shown is
            // reachable only from the tray.
            primaryStage.iconifiedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    hideMainWindow();
                }
            });

            logger.info("UI: Setting up systray...");
            setupSystray();

            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/com/selmero/client/ui/icon-1/favicon-16x16.png")));
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/com/selmero/client/ui/icon-1/favicon-32x32.png")));
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/com/selmero/client/ui/icon-1/favicon-96x96.png")));
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/com/selmero/client/ui/icon-1/favicon-128x128.png")));

            // Only the exact named value "true" starts minimized, e.g. --minimized=true; any other
            // value, or no parameter, shows the stage.
            if ("true".equals(getParameters().getNamed().get("minimized")) && !noMinimized) {
                logger.info("UI: Starting minimized");
                minimizedFlag = true;
            } else {
                logger.info("UI: Starting fullscreen");
                primaryStage.show();
            }
        } catch (Throwable e) {
            // Any failure during startup is logged and swallowed, so start returns normally even
            // when the UI is only partly built.
            logger.error("Unexpected exception during UI start", e);
        }

    }

    @Override
    public void stop() throws Exception {
        logger.info("UI: Application.stop()");

        tray.stop();
        super.stop();
    }

    public void restartNow() {
        logger.info("restartNow");
        try {
            // Launches the installed application by its launcher id with no arguments and without
            // waiting, then exits after one second; if the launch throws, this process keeps
            // running.
            ApplicationLauncher.launchApplication("497", new String[0], false, null);
            logger.info("Restarter is launched, exiting this application in 1 second");
            Utils.sleep(1000);
            System.exit(0);
        } catch (Exception e) {
            logger.error("Error restarting application", e);
        }
    }

    public void restartWhenMinimized() {
        logger.info("restartWhenMinimized");
        // Runs on its own thread because the wait below loops with one-second sleeps and would
        // otherwise block the caller.
        new Thread(this::restartWhenMinimizedImpl, "RestartThread").start();
    }

    private void restartWhenMinimizedImpl() {
        logger.info("Waiting for application to be minimized to restart...");
        while (true) {
            // Checks once per second and restarts only once the stage is hidden, so a visible
            // window is not torn down while the user is using it.
            if (!primaryStage.isShowing()) {
                logger.info("Application is minimized, restarting now");
                restartNow();
                return;
            }
            Utils.sleep(1000);
        }
    }

    /**
     * Called when the program is launched again while this instance runs, and brings the existing
     * window forward instead.
     */
    @Override
    public void startupPerformed(String parameters) {
        logger.info("UI: Program launch detected");

        showMainWindow();
    }

    private void hideMainWindow() {
        logger.info("UI: Hiding main window");
        FXUtils.runLater(primaryStage::hide);
        // null means the one-time tray notice has not been shown yet; storing true and saving
        // keeps it from appearing on later hides or runs.
        if (WorldManager.getInstance().getStorage().get().minimizedTrayNotificationShown == null) {
            logger.info("UI: Displaying onetime tray message");
            tray.displayMessage(
                getResource("tray.minimized.notification.title"),
                getResource("tray.minimized.notification.message"),
                TrayIcon.MessageType.INFO
            );
            WorldManager.getInstance().getStorage().get().minimizedTrayNotificationShown = true;
            WorldManager.getInstance().getStorage().save();
        }
    }

    public void showMainWindow() {
        logger.info("UI: Showing main window");
        // Tray listeners fire on AWT threads, so show, de-iconify and bring-to-front are queued
        // together through FXUtils.runLater.
        FXUtils.runLater(() -> {
            primaryStage.show();
            primaryStage.setIconified(false);
            primaryStage.toFront();
        });
    }

    private void setupSystray() {
        try {
            tray.setupSystray();

            // An action event and any mouse click on the icon both reopen the window; if tray
            // setup throws, it is only logged and the app runs without these listeners.
            tray.getTrayIcon().addActionListener(a -> showMainWindow());
            tray.getTrayIcon().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    showMainWindow();
                }
            });
        } catch (Exception e) {
            logger.error("Setup of systray failed", e);
        }
    }

    public void setScreen(String sceneName) {
        logger.info("UI: Setting screen: " + sceneName);
        try {
            // sceneName is a resource name beside this class, e.g. "MainScreen" loads
            // MainScreen.fxml with the shared bundle; each call builds a new root and Scene and
            // replaces rootLayout.
            FXMLLoader loader = createLoader(sceneName + ".fxml");
            rootLayout = loader.load();
            rootLayout.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));

            // Show the scene containing the root layout.
            Scene scene = new Scene(rootLayout);
            primaryStage.setScene(scene);

            logger.info("UI: Setting screen done: " + sceneName);
        } catch (IOException e) {
            logger.error("UI: Setting screen error: " + sceneName, e);
            // Load failures are rethrown unchecked to the caller; inside start they end up in its
            // catch-all.
            throw new RuntimeException(e);
        }
    }

    public static FXMLLoader createLoader(String resourceUrl) {
        FXMLLoader loader = new FXMLLoader();
        // The path resolves relative to MainApp's package unless it starts with a slash; a missing
        // resource leaves the location null and load then fails.
        URL resource = MainApp.class.getResource(resourceUrl);
        loader.setLocation(resource);
        loader.setResources(getResourceBundle());
        return loader;
    }

    public static String getResource(String key) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key, and that
        // exception reaches the caller.
        String s = getResourceBundle().getString(key);
        return s == null ? "" : s;
    }

    private static ResourceBundle bundle;

    public static ResourceBundle getResourceBundle() {
        // Loaded from I18N on first use and reused for every later call.
        if (bundle == null) {
            bundle = I18N.getResourceBundle();
        }
        return bundle;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    private void setupExitCommandSocket() {
        new Thread(() -> {
            try {
                // Listens on a fixed port bound only to the loopback address; the first accepted
                // connection exits the process, and if binding fails the error is logged and the
                // app runs without it.
                ServerSocket welcomeSocket = new ServerSocket(56789, 0, Inet4Address.getLoopbackAddress());
                welcomeSocket.accept();
                logger.info("Exiting by request from exit socket...");
                System.exit(0);
            } catch (Exception e) {
                logger.error("Some problem with exit socket", e);
            }
        }, "ExitCommandSocketThread").start();
    }

    /**
     * Picks one sample character for the default language, with 'q' for every language other than
     * ru and zh, as input to the glyph check below.
     */
    private static char getLocaleChar() {
        String language = Locale.getDefault().getLanguage();
        if ("ru".equals(language)) {
            return (char) 0x440;
        } else if ("zh".equals(language)) {
            return (char) 0x6b63;
        } else {
            return 'q';
        }
    }

    public static boolean isLocaleFontRenderSupported() {
        // Setting this system property forces the check to fail, which exercises the English
        // fallback.
        if (System.getProperty("computta.dev.testRenderError") != null) {
            return false;
        }
        try {
            Text text = new Text("" + getLocaleChar());
            // Text's private getRuns is reached by reflection to read the laid-out glyph runs;
            // only a glyph code above 0 counts as drawable, and any reflection or layout error
            // counts as unsupported.
            Method method = Text.class.getDeclaredMethod("getRuns");
            method.setAccessible(true);
            GlyphList[] runs = (GlyphList[]) (GlyphList[]) method.invoke(text);
            logger.info("For character: 0x" + Integer.toHexString(getLocaleChar()) + " glyph code: " + runs[0].getGlyphCode(0));
            return runs[0].getGlyphCode(0) > 0;
        } catch (Throwable e) {
            logger.error("Error detecting font rendering", e);
        }
        return false;
    }

    public static void main(String[] args) throws IOException {
        // Only the FORMAT category is fixed to US here, so number and date formatting stays
        // stable; start may later reset the whole default locale.
        Locale.setDefault(Locale.Category.FORMAT, Locale.US);
        // Uncaught exceptions on any thread are sent to the log.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            logger.error("Uncaught exception on thread " + t, e);
        });
        // OS information is gathered on a separate thread so that launch is not held up.
        new Thread(SystemInfo::getOSInfo).start();
        launch(args);
    }


}
