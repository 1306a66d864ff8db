package com.selmero.client.ui;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmero.client.config.Config;
import com.selmero.client.logic.PlanSchedule;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.miners.Benchmark;
import com.selmero.client.miners.BenchmarkAll;
import com.selmero.client.net.ServiceTest;
import com.selmero.client.persist.MinerResult;
import com.selmero.client.persist.Root;
import com.selmero.common.model.Currency;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static com.selmero.client.net.ServiceTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Screens and dialogs loaded through MainApp's loader with their controllers, one action each (under Xvfb)
 */
class ScreensTest {
    static WorldManager WM;
    static Root root;

    @BeforeAll
    static void start() throws Throwable {
        // The shared WorldManager is connected to the test service first; root comes from its
        // storage.
        ServiceTest.connect();
        WM = ServiceTest.WM;
        root = WM.getStorage().get();
        // Starts the FX toolkit without an Application; a second Platform.startup in the same JVM
        // throws IllegalStateException.
        Platform.startup(() -> { });
        // Otherwise closing the last window would end the FX runtime and every later fx call would
        // time out.
        Platform.setImplicitExit(false);
        fx(() -> {
            // Controllers reach the app through MainApp.INST; a Stage may only be created on the
            // FX thread.
            MainApp.INST = new MainApp();
            MainApp.INST.primaryStage = new Stage();
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        ServiceTest.stop();
    }

    @AfterEach
    void leaveMainScreen() {
        // Undoes what tests set on the shared WorldManager: no mining power and the initial state.
        WM.setNewMiningPlan(new PlanSchedule(0));
        WM.state.set(WorldManager.State.Initial);
    }

    /**
     * Runs the call on the FX thread and waits up to 20 s; an exception in the call comes back as
     * ExecutionException, a hang as TimeoutException.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    // on the program's window, as MainApp.setScreen shows a screen
    static <T> T load(String fxml) throws Exception {
        return fx(() -> {
            FXMLLoader loader = MainApp.createLoader(fxml);
            Parent parent = loader.load();
            Stage stage = MainApp.INST.primaryStage;
            stage.setScene(new Scene(parent));
            stage.show();
            // Returned after show, so the controller's fields are filled and its scene is the one
            // onScreen looks at.
            return loader.getController();
        });
    }

    // runs a menu item whose action shows a dialog and waits for it; types the text into the dialog's field, if any,
    // presses the button and waits until the action is done
    static void answerDialog(MenuItem item, String text, ButtonType button) throws Exception {
        // Not run through fx: the action doesn't return until its dialog closes, so waiting on it
        // here would block the search below.
        FutureTask<Void> action = new FutureTask<>(item::fire, null);
        Platform.runLater(action);
        DialogPane dialog = null;
        // Polls for up to about 10 s for the first showing window whose root is a DialogPane.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = fx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                    .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null));
        }
        // An effectively final copy for the lambda below.
        DialogPane shown = dialog;
        assertNotNull(shown);
        fx(() -> {
            if (text != null) ((TextInputControl) shown.getContent()).setText(text);
            ((Button) shown.lookupButton(button)).fire();
            return null;
        });
        // Returns once the dialog has closed; anything the action threw is rethrown here.
        action.get(20, TimeUnit.SECONDS);
    }

    static Root saved() throws Exception {
        synchronized (WM.getStorage()) {   // not while the program writes it
            // A fresh ObjectMapper reads the file itself, apart from the root held in memory.
            return new ObjectMapper().readValue(new File(Config.INST.getUserDir(), "config.json"), Root.class);
        }
    }

    static boolean onScreen(String fxId) {
        // False before any scene is set; lookup takes a CSS selector, hence the #.
        return MainApp.INST.primaryStage.getScene() != null && MainApp.INST.primaryStage.getScene().lookup("#" + fxId) != null;
    }

    @Test
    void welcomeStartLeadsToEmailScreenOnceConnected() throws Exception {
        // No stored password for this start.
        root.passHash = null;
        WelcomeScreenController welcome = load("WelcomeScreen.fxml");
        // Fire on a disabled button does nothing, so wait until it is enabled.
        await(() -> !welcome.startButton.isDisabled());
        fx(() -> {
            welcome.startButton.fire();
            return null;
        });
        assertTrue(onScreen("loginButton"));
    }

    @Test
    void emailScreenRejectsMalformedEmailThenLogsIn() throws Exception {
        // With a result of the current benchmark version, the login below is expected to end on
        // the main screen, where radio50 is.
        root.minerResults.add(new MinerResult("XmrigCpu/CPU_X64/XMRv8", null, 1_000_000));
        root.benchVersion = Root.CurBenchmarkVersion;
        EmailEnterController email = load("EmailScreen.fxml");
        fx(() -> {
            email.emailTextField.setText("not-an-email");
            email.passwordField.setText("secret");
            email.loginButton.fire();
            return null;
        });
        // The malformed address only shows the message; the second attempt reuses the password
        // typed here.
        await(() -> email.wrongEmailFormatMsg.isVisible());

        fx(() -> {
            email.emailTextField.setText("user@example.com");
            email.loginButton.fire();
            return null;
        });
        await(() -> onScreen("radio50"));
        // The login is kept in root: the email as typed and a password hash.
        assertEquals("user@example.com", root.userEmail);
        assertNotNull(root.passHash);
    }

    @Test
    void benchScreenStopsBenchmark() throws Exception {
        BenchScreenController bench = load("BenchScreen.fxml");
        await(() -> bench.benchmark.progressState.get().getLeft() == BenchmarkAll.BenchStep.Running);
        fx(() -> {
            bench.stopButton.fire();
            return null;
        });
        assertTrue(bench.benchmark.isStopped());
        // Stopping turns the same button into a restart button.
        assertEquals(MainApp.getResource("button.restart"), bench.stopButton.getText());

        // stopped and restarted while the stopped benchmark's thread is still ending (held where it logs the interrupt)
        await(() -> bench.benchmark.progressState.get().getLeft() == BenchmarkAll.BenchStep.Stopped);
        // A second fire on the stopped benchmark restarts it.
        fx(() -> {
            bench.stopButton.fire();
            return null;
        });
        await(() -> bench.benchmark.progressState.get().getLeft() == BenchmarkAll.BenchStep.Running);
        // The running benchmark's thread, joined after the stop below that the appender holds.
        List<Thread> threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("BenchmarkThread")).collect(Collectors.toList());
        CountDownLatch ending = new CountDownLatch(1);
        // Blocks the thread that logs the interrupt until the latch opens or 20 s pass, so the
        // stopped run is still ending when the next one starts.
        AppenderBase<ILoggingEvent> holdInterrupted = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                if (event.getMessage().startsWith("Benchmark interrupted")) {
                    try {
                        ending.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag for the benchmark thread's own handling.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        // Logback drops events sent to an appender that isn't started.
        holdInterrupted.start();
        Logger benchLogger = (Logger) LoggerFactory.getLogger(Benchmark.class);
        benchLogger.addAppender(holdInterrupted);
        try {
            fx(() -> {
                // Stop and restart in one FX turn, before the stopped thread gets past its log
                // call.
                bench.stopButton.fire();
                bench.stopButton.fire();
                return null;
            });
            // the new benchmark doesn't take the stopped one for an abrupted one
            await(() -> bench.benchmark.progressState.get().getLeft() == BenchmarkAll.BenchStep.Running);
        } finally {
            // Detached before the release so later logs aren't held; being in finally, it also
            // frees the thread when the await fails.
            benchLogger.detachAppender(holdInterrupted);
            ending.countDown();
        }
        // Up to 20 s each, so the text below is read after the old thread has ended.
        for (Thread t : threads) t.join(20_000);
        try {
            // The old thread's ending must not turn the running benchmark's button into restart.
            assertEquals(MainApp.getResource("bench.button.stop"), fx(bench.stopButton::getText));
        } finally {
            // Stops the new run so it doesn't go on into later tests.
            fx(() -> {
                bench.stopButton.fire();
                return null;
            });
        }
    }

    @Test
    void mainScreenSavesPowerAndSwitchesCurrency() throws Exception {
        root.minerResults.add(new MinerResult("XmrigCpu/CPU_X64/XMRv8", null, 1_000_000));
        root.benchVersion = Root.CurBenchmarkVersion;
        // Full power first, so pressing radio50 is a change.
        WM.setNewMiningPlan(new PlanSchedule(1.0));
        MainScreenController main = load("MainScreen.fxml");
        fx(() -> {
            main.radio50.fire();
            // A click both selects a radio menu item and fires its action; here each is done by
            // hand.
            main.options_currency_rur.setSelected(true);
            main.options_currency_rur.fire();
            return null;
        });
        assertEquals(0.5, WM.getMiningPlan().getSimplePower());
        // Read from the file: the change was written as well as applied.
        assertEquals(0.5, saved().miningPlan.getSimplePower());
        assertEquals(Currency.RUR, WM.getNativeCurrency());
        // Back to USD, so the currency change doesn't carry into later tests.
        fx(() -> {
            main.options_currency_usd.setSelected(true);
            main.options_currency_usd.fire();
            return null;
        });
    }

    @Test
    void logoutAfterConfirmationForgetsPasswordAndAsksForLogin() throws Throwable {
        root.minerResults.add(new MinerResult("XmrigCpu/CPU_X64/XMRv8", null, 1_000_000));
        root.benchVersion = Root.CurBenchmarkVersion;
        root.userEmail = "user@example.com";
        // A hash the test service gave for this login.
        root.passHash = WM.getService().loginWithPlainPassword("user@example.com", "secret");
        // Saved first, so saved() below shows that logout cleared the file and not just root.
        WM.getStorage().save();
        MainScreenController main = load("MainScreen.fxml");
        answerDialog(main.menuBar.getMenus().get(1).getItems().get(1), null, ButtonType.OK);   // Account > Log out

        assertTrue(onScreen("loginButton"));
        assertNull(root.passHash);
        assertNull(saved().passHash);
        assertEquals(WorldManager.State.NeedLogin, WM.state.get());
        // logging out dropped the connection: reconnect for the other tests
        await(() -> WM.getService().getSessionId() == null);
        WM.getService().initConnect();
        await(() -> WM.getService().handshakeComplete.get());
    }

    @Test
    void adminModeLocksMenusUntilAccountPasswordIsGiven() throws Throwable {
        root.minerResults.add(new MinerResult("XmrigCpu/CPU_X64/XMRv8", null, 1_000_000));
        root.benchVersion = Root.CurBenchmarkVersion;
        root.passHash = WM.getService().loginWithPlainPassword("user@example.com", "secret");
        // Set before the screen loads and cleared in finally, so only this test runs in admin
        // mode.
        System.setProperty("computta.adminMode", "true");
        try {
            MainScreenController main = load("MainScreen.fxml");
            // Admin is the last menu.
            Menu admin = main.menuBar.getMenus().get(main.menuBar.getMenus().size() - 1);
            // The wrong password first: it must leave everything locked; the right one then
            // unlocks.
            for (String password : new String[]{"wrong", "secret"}) {
                answerDialog(admin.getItems().get(0), password, ButtonType.OK);   // Admin > Unlock
                boolean unlocked = "secret".equals(password);
                // Every menu but Admin, and radio50, is disabled exactly while locked; the
                // password names the failing round.
                assertTrue(main.menuBar.getMenus().stream().filter(m -> m != admin).allMatch(m -> m.isDisable() != unlocked), password);
                assertEquals(!unlocked, main.radio50.isDisable(), password);
            }
        } finally {
            System.clearProperty("computta.adminMode");
        }
    }

    @Test
    void smartSettingsOkSavesAndCancelDoesNot() throws Exception {
        // For each icon change, whether it happened on the FX thread.
        List<Boolean> iconSetOnFxThread = new CopyOnWriteArrayList<>();
        WM.setNewMiningPlan(root.smartMiningPlan);
        SmartSettingsController settings = load("SmartSettings.fxml");
        fx(() -> {
            settings.setDialog(new Stage());
            // Minutes as text and percent sliders: "1" is saved as 60 idle seconds, 30 as 0.3 CPU
            // power, 80 as 0.8 GPU power.
            settings.idleMinutesCombo.setValue("1");
            settings.workCpuSlider.setValue(30);
            settings.idleGpuSlider.setValue(80);
            // An inner class, so it is created through the controller.
            SmartSettingsController.ExcludeProgramItem game = settings.new ExcludeProgramItem("/opt/game");
            game.icon.addListener(o -> iconSetOnFxThread.add(Platform.isFxApplicationThread()));
            settings.excludedItems.add(game);
            settings.okClicked(null);
            return null;
        });
        assertEquals(60, saved().smartMiningPlan.defaultPlan.smart.idleSeconds);
        assertEquals(0.3, root.smartMiningPlan.defaultPlan.smart.nonIdlePower.getCpu(), 1e-9);
        assertEquals(0.8, root.smartMiningPlan.defaultPlan.smart.idlePower.getGpu(0), 1e-9);
        assertEquals(root.smartMiningPlan, WM.getMiningPlan());
        assertEquals(Collections.singletonList("/opt/game"), WM.noIdlePrograms);
        // The icon is set after okClicked has returned, so wait for it.
        await(() -> !iconSetOnFxThread.isEmpty());
        assertEquals(Collections.singletonList(true), iconSetOnFxThread);

        // A second dialog whose changes must not reach the file, as it is cancelled.
        SmartSettingsController cancelled = load("SmartSettings.fxml");
        fx(() -> {
            cancelled.setDialog(new Stage());
            cancelled.idleMinutesCombo.setValue("5");
            cancelled.excludedItems.clear();
            cancelled.cancelClicked(null);
            return null;
        });
        // Still the values from OK.
        assertEquals(60, saved().smartMiningPlan.defaultPlan.smart.idleSeconds);
        assertEquals(Collections.singletonList("/opt/game"), saved().noIdlePrograms);
        // noIdlePrograms belongs to the WorldManager all tests share.
        WM.noIdlePrograms.clear();
    }

    @Test
    void excludeProcessDialogGivesSelectedProgram() throws Exception {
        ExcludeProcessController exclude = load("ExcludeProcess.fxml");
        // The table fills in the background; wait for at least one process.
        await(() -> !exclude.processListTable.getItems().isEmpty());
        fx(() -> {
            Stage dialog = new Stage();
            // Shown first, so the check below proves okClicked closed it.
            dialog.show();
            exclude.setDialog(dialog);
            exclude.okClicked(null);   // nothing selected
            assertTrue(!dialog.isShowing());
            return null;
        });
        // With nothing selected the result is null, though OK was pressed.
        assertNull(exclude.getSelected());

        String path = fx(() -> {
            exclude.setDialog(new Stage());
            exclude.processListTable.getSelectionModel().select(0);
            exclude.okClicked(null);
            return exclude.processListTable.getItems().get(0).getExePath();
        });
        assertEquals(path, exclude.getSelected());

        // all processes from the start: the table keeps its header
        double header = fx(() -> {
            ProcessListTable detailed = new ProcessListTable(true);
            MainApp.INST.primaryStage.setScene(new Scene(detailed, 600, 400));
            // applyCss and layout size the header now, without waiting for a pulse.
            detailed.applyCss();
            detailed.layout();
            return ((Region) detailed.lookup("TableHeaderRow")).getHeight();
        });
        assertTrue(header > 0, "header height " + header);
    }

    @Test
    void trayTooltipTellsMiningState() {
        Tray tray = new Tray();
        tray.setupCircleBinding();
        tray.setupTooltipBinding();
        // No circle before the Regular state.
        assertNull(tray.circleProperty.get());

        WM.state.set(WorldManager.State.Regular);
        // The tooltip is the failure message.
        assertTrue(tray.tooltip.get().endsWith(MainApp.getResource("tray.tooltip.noMining")), tray.tooltip.get());
    }

    @Test
    void countersAndDelayersFollowSourceInTime() throws Exception {
        SimpleDoubleProperty src = new SimpleDoubleProperty();
        // Going by the checks below: the counter moves toward a new value within about a second,
        // while the delayer takes it only after 500 ms.
        DoubleCounter counter = new DoubleCounter(src, 1000, 20);
        DoubleDelayer delayer = new DoubleDelayer(src, 500);
        src.set(100);
        Thread.sleep(250);
        assertTrue(counter.get() > 0 && counter.get() < 100, "counting: " + counter.get());
        assertEquals(0, delayer.get());
        Thread.sleep(1000);
        assertEquals(100, counter.get());
        assertEquals(100, delayer.get());

        // The first change is taken at once instead of counted up.
        DoubleCounter jumping = new DoubleCounter(src, 1000, 20).withNoFirstAnimation();
        // The next change comes through without the delay.
        DoubleDelayer immediate = new DoubleDelayer(src, 500).withNoDelayOnNext();
        src.set(200);
        Thread.sleep(100);
        assertEquals(200, jumping.get());
        assertEquals(200, immediate.get());

        // the animations' threads don't keep the program running once it closes
        List<Boolean> daemon = new CopyOnWriteArrayList<>();
        // Listeners run on the animation's thread; each call records whether that thread is a
        // daemon.
        counter.addListener(o -> daemon.add(Thread.currentThread().isDaemon()));
        src.set(300);
        await(() -> counter.get() == 300);
        assertTrue(!daemon.isEmpty() && !daemon.contains(false), daemon.toString());
    }

    @Test
    void helperRemovesTheListenersItForwards() throws Exception {
        SimpleDoubleProperty src = new SimpleDoubleProperty();
        Helper<Number> helper = new Helper<>(src);
        List<Number> seen = new CopyOnWriteArrayList<>();
        ChangeListener<Number> listener = (o, oldValue, newValue) -> seen.add(newValue);
        helper.addListener(listener);
        src.set(1);
        helper.removeListener(listener);
        src.set(2);
        fx(() -> null);   // after what the helper handed to the FX thread
        // Only the value set before removal; a double property hands over 1.0.
        assertEquals(Collections.singletonList(1.0), seen);
    }
}
