/*
 * Drives the benchmark screen: loading it starts a BenchmarkAll run on a background thread and
 * binds progress, status text and projected earnings to the benchmark's observable values.
 * Benchmark errors and abrupt runs are answered by blocking the benchmark's callback until the
 * user picks an option in a dialog shown on the FX thread. When the run ends, benchComplete
 * chooses which result pane to reveal. A single button walks a small state machine held in
 * curAction: stop, restart or continue to the next screen.
 */
package com.selmero.client.ui;

import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.Variables;
import com.selmero.client.exetools.ExecProcess;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.miners.BenchmarkAll;
import com.selmero.client.util.ClientUtils;
import com.selmero.common.model.NoGpuAdvice;
import com.selmero.common.util.NoObfuscate;
import com.selmero.fx.BrowserHyperlink;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoObfuscate
public class BenchScreenController extends AbstractScreenController
{
    private static final Logger logger = LoggerFactory.getLogger(BenchScreenController.class);

    /**
     * These public nodes are injected by FXMLLoader from matching fx:id values before initialize
     * runs, and startBench uses most of them, so each must exist in the FXML.
     */
    public ProgressBar progress;
    public Label progressLabel;
    public Button stopButton;
    public Label dailyEarn;
    public Label monthlyEarn;
    public Label annualEarn;
    public ProgressIndicator progressLabelIndicator;
    public FlowPane earnMoreText;
    public FlowPane runningBenchText;
    public VBox cpuGpuPercentPane;
    public Label gpuEarnLabel;
    public Label cpuEarnLabel;
    public VBox noGpuInfoPane;
    public BrowserHyperlink noGpuLink;
    public FlowPane noGpuMessagePane;
    public VBox zeroBenchPane;

    /**
     * Replaced with a new instance on every startBench. Bindings, handlers and the worker thread
     * created in that call all refer to the instance current at that moment.
     */
    BenchmarkAll benchmark;

    /**
     * The action the single stop/restart/start button performs next. It is switched by startBench,
     * stopBench and benchComplete, and the button label is updated alongside it.
     */
    enum ButtonAction {Stop, Restart, StartEarning}
    ButtonAction curAction = ButtonAction.Stop;

    /**
     * FXMLLoader calls this after field injection, so merely loading the screen starts a
     * benchmark.
     */
    @FXML private void initialize()
    {
        logger.info("UI: initialize");
        super.init();
        startBench();
        logger.info("UI: initialize done");
    }

    /**
     * The step name picks the resource key, so every BenchStep needs a "bench.progress.<step>"
     * entry. For Running or Starting the detail string is appended; a Running step with detail
     * "abc" gives the localized text plus " abc ...".
     */
    private String createProgressString() {
        Pair<BenchmarkAll.BenchStep, String> pair = benchmark.progressState.get();
        String stateS = MainApp.getResource("bench.progress." + pair.getLeft());
        return pair.getLeft() == BenchmarkAll.BenchStep.Running || pair.getLeft() == BenchmarkAll.BenchStep.Starting ?
            stateS + " " + pair.getRight() + " ..." : stateS;
    }

    /**
     * Resets the UI to its running state, creates a fresh benchmark, binds the display to it and
     * launches it on its own thread. It is used both for the first run and for Restart; binding
     * again replaces the previous bindings on each label.
     */
    private void startBench() {
        curAction = ButtonAction.Stop;
        stopButton.textProperty().setValue(MainApp.getResource("bench.button.stop"));
        benchmark = new BenchmarkAll();
        progressLabelIndicator.visibleProperty().setValue(true);
        runningBenchText.setVisible(true);
        earnMoreText.setVisible(false);
        cpuGpuPercentPane.setVisible(false);
        noGpuInfoPane.setVisible(false);
        zeroBenchPane.setVisible(false);

        progress.progressProperty().bind(new Helper<>(benchmark.progress));
        progressLabel.textProperty().bind(new Helper<>(Bindings.createStringBinding(this::createProgressString, benchmark.progressState)));
        // Earnings derive from the animated daily value times the exchange rate. Monthly uses 30
        // days and annual 365: a daily figure of 5.00 shows 150.00 per month and 1825.00 per year.
        DoubleCounter dayEarnCounterBtc = new DoubleCounter(benchmark.maxDayEarn, 5000, 20);
        DoubleProperty exchangeRate = WorldManager.getInstance().exchangeRate;
        final DoubleBinding dayEarnCounter = dayEarnCounterBtc.multiply(exchangeRate);

        dailyEarn.textProperty().bind(new Helper<>(ClientUtils.formatNativeCurrency(2, false, dayEarnCounter)));
        monthlyEarn.textProperty().bind(new Helper<>(ClientUtils.formatNativeCurrency(2, false, Bindings.multiply(dayEarnCounter, 30))));
        annualEarn.textProperty().bind(new Helper<>(ClientUtils.formatNativeCurrency(2, false, Bindings.multiply(dayEarnCounter, 365))));

        // The CPU and GPU shares are shown as yearly amounts with no decimals, using the same
        // 365-day factor and exchange rate.
        cpuEarnLabel.textProperty().bind(new Helper<>(ClientUtils.formatNativeCurrency(0, false,
            Bindings.multiply(benchmark.maxDayEarnCpu, 365).multiply(exchangeRate))));
        gpuEarnLabel.textProperty().bind(new Helper<>(ClientUtils.formatNativeCurrency(0, false,
            Bindings.multiply(benchmark.maxDayEarnGpu, 365).multiply(exchangeRate))));

        // The handler's return value tells the benchmark how to proceed. Only errors that look
        // like a blocked executable reach the user; every other error silently skips the current
        // configuration.
        benchmark.setBenchErrorHandler(e -> {

            // Only errors that look like an antivirus blocking the miner are shown to the user
            if (e instanceof ExecProcess.ExecNotAccessibleException
                || (e instanceof ExecProcess.WinCreateProcessException && ((ExecProcess.WinCreateProcessException) e).isLikelyAntivirus())) {

                ButtonType stop = new ButtonType(MainApp.getResource("bench.antivirus.warn.button.stop"), ButtonBar.ButtonData.FINISH);
                ButtonType repeat = new ButtonType(MainApp.getResource("bench.antivirus.warn.button.retry"), ButtonBar.ButtonData.YES);
                ButtonType skip = new ButtonType(MainApp.getResource("bench.antivirus.warn.button.skip"), ButtonBar.ButtonData.NEXT_FORWARD);

                // The dialog has to be built and shown on the FX thread, so the handler blocks on
                // this future until showAndWait returns the chosen button.
                CompletableFuture<Optional<ButtonType>> retF = new CompletableFuture<>();
                FXUtils.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.WARNING, "", repeat, skip, stop);
                    Label label1 = new Label(MainApp.getResource("bench.antivirus.warn.text.1"));
                    label1.setWrapText(true);
                    BrowserHyperlink antivirLink = new BrowserHyperlink(MainApp.getResource("bench.antivirus.warn.text.link"), MainApp.getResource("url.faq.antivirus"));
                    Label label2 = new Label(MainApp.getResource("bench.antivirus.warn.text.2"));
                    label2.setWrapText(true);
                    VBox box = new VBox(label1, antivirLink, label2);
                    box.setPrefWidth(MainApp.INST.getPrimaryStage().getWidth() * 0.8);
                    alert.getDialogPane().contentProperty().set(box);
                    alert.initOwner(MainApp.INST.getPrimaryStage());
                    alert.setTitle(MainApp.getResource("bench.antivirus.warn.title"));
                    alert.setHeaderText(null);
                    retF.complete(alert.showAndWait());
                });
                Optional<ButtonType> ret;
                try {
                    ret = retF.get();
                } catch (InterruptedException | ExecutionException e1) {
                    logger.error("Unexpetced", e1);
                    FXUtils.runLater(this::stopBench);
                    return BenchmarkAll.BenchErrorAction.StopAll;
                }
                if (ret.get() == repeat) {
                    getLogger().info("UI: benchError: repeat");
                    return BenchmarkAll.BenchErrorAction.RepeatCurrent;
                } else if (ret.get() == skip) {
                    getLogger().info("UI: benchError: skip");
                    return BenchmarkAll.BenchErrorAction.SkipCurrentMiner;
                } else {
                    getLogger().info("UI: menuExit: stop");
                    FXUtils.runLater(this::stopBench);
                    return BenchmarkAll.BenchErrorAction.StopAll;
                }

            } else {
                return BenchmarkAll.BenchErrorAction.SkipCurrentConfig;
            }
        });

        // Asks whether to repeat or skip after an abrupt end. Retry maps to RepeatCurrent, and
        // anything else to SkipCurrentMiner.
        benchmark.setAbruptedBenchHandler(s -> {

            ButtonType repeat = new ButtonType(MainApp.getResource("bench.abrupt.warn.button.retry"), ButtonBar.ButtonData.NEXT_FORWARD);
            ButtonType skip = new ButtonType(MainApp.getResource("bench.abrupt.warn.button.skip"), ButtonBar.ButtonData.YES);

            CompletableFuture<Optional<ButtonType>> retF = new CompletableFuture<>();
            FXUtils.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.WARNING, "", skip, repeat);
                Label label1 = new Label(MainApp.getResource("bench.abrupt.warn.text.1") + "\n\n" + MainApp.getResource("bench.abrupt.warn.text.2"));
                label1.setWrapText(true);
                VBox box = new VBox(label1);
                box.setPrefWidth(MainApp.INST.getPrimaryStage().getWidth() * 0.6);
                alert.getDialogPane().contentProperty().set(box);
                alert.initOwner(MainApp.INST.getPrimaryStage());
                alert.setTitle(MainApp.getResource("bench.abrupt.warn.title"));
                alert.setHeaderText(null);
                retF.complete(alert.showAndWait());
            });
            try {
                Optional<ButtonType> ret = retF.get();
                return ret.get() == repeat ? BenchmarkAll.BenchErrorAction.RepeatCurrent : BenchmarkAll.BenchErrorAction.SkipCurrentMiner;
            } catch (Exception e1) {
                logger.error("Unexpetced", e1);
                FXUtils.runLater(this::stopBench);
                return BenchmarkAll.BenchErrorAction.SkipCurrentMiner;
            }
        });

        // The thread holds this local reference so that a later restart, which replaces the field,
        // cannot redirect its isStopped check to a different run.
        BenchmarkAll bench = benchmark;
        new Thread(() -> {
            logger.info("UI: starting benchmark");
            bench.start();
            logger.info("UI: benchmark exited");
            // A run ended by stopBench has already updated the UI, so benchComplete is scheduled
            // only for runs that finished on their own.
            if (!bench.isStopped()) {
                logger.info("UI: benchmark complete");
                FXUtils.runLater(this::benchComplete);
            } else {
                logger.info("UI: benchmark was stopped");
            }
        }, "BenchmarkThread").start();
        WorldManager.getInstance().state.setValue(WorldManager.State.Benchmarking);
    }

    /**
     * Stops the current run and shows the post-run text. No result pane is revealed, and the
     * button becomes Restart.
     */
    private void stopBench() {
        logger.info("UI: stopBench");
        benchmark.stop();
        progressLabelIndicator.visibleProperty().setValue(false);
        runningBenchText.visibleProperty().set(false);
        earnMoreText.visibleProperty().set(true);

        curAction = ButtonAction.Restart;
        stopButton.textProperty().setValue(MainApp.getResource("button.restart"));
    }

    /**
     * Runs on the FX thread after a benchmark finishes without being stopped, and picks one of
     * three outcomes. A positive GPU figure shows the CPU/GPU split. A positive total with no GPU
     * earnings shows the no-GPU advice. A zero total shows zeroBenchPane and offers a restart
     * instead of earning.
     */
    private void benchComplete() {
        logger.info("UI: benchComplete");
        progressLabelIndicator.visibleProperty().setValue(false);
        runningBenchText.visibleProperty().set(false);
        earnMoreText.visibleProperty().set(true);

        if (benchmark.maxDayEarn.get() > 0) {
            if (benchmark.maxDayEarnGpu.get() > 0) {
                cpuGpuPercentPane.setVisible(true);
            } else {
                try {
                    noGpuInfoPane.setVisible(true);
                    // Advice from WorldManager is preferred, with a built-in label and FAQ link as
                    // the fallback. Any failure here is only logged, so the earning button is
                    // still offered.
                    final NoGpuAdvice noGpuAdvice = WorldManager.getInstance().getNoGpuAdvice();
                    if (noGpuAdvice != null) {
                        setNoGpuAdvice(noGpuAdvice);
                    } else {
                        setNoGpuAdvice(new NoGpuAdvice()
                            .addLabels(MainApp.getResource("bench.complete.noGpu.2"))
                            .addHyperlink(MainApp.getResource("bench.complete.noGpu.3"), MainApp.getResource("url.faq.noGpuValue")));
                    }
                } catch (Exception e) {
                    logger.error("Error setting no GPU advice", e);
                }
            }
            curAction = ButtonAction.StartEarning;
            stopButton.textProperty().setValue(MainApp.getResource("button.startEarning"));
        } else {
            zeroBenchPane.setVisible(true);
            curAction = ButtonAction.Restart;
            stopButton.textProperty().setValue(MainApp.getResource("button.restart"));
        }
    }

    /**
     * Users without a stored email are sent to the email screen first, and everyone else goes
     * straight to the main screen.
     */
    private void startEarning() {
        logger.info("UI: startEarning");
        if (WorldManager.getInstance().getStorage().get().userEmail == null) {
            logger.info("UI: proceed to EmailScreen");
            MainApp.INST.setScreen("EmailScreen");
        } else {
            logger.info("UI: proceed to MainScreen");
            MainApp.INST.setScreen("MainScreen");
        }
    }

    @Override Logger getLogger() { return logger; }

    /**
     * Button handler wired from the FXML. Its effect depends on curAction: Stop leads to Restart,
     * Restart starts a new run, and StartEarning leaves the screen.
     */
    public void stopPushed(ActionEvent actionEvent)
    {
        logger.info("UI: BenchScreenController.stopPushed:actionEvent = [" + actionEvent + "]");
        if (curAction == ButtonAction.Stop)
            stopBench();
        else if (curAction == ButtonAction.Restart)
            startBench();
        else
            startEarning();
    }

    /**
     * Rebuilds the message pane from scratch, so calling it again replaces the earlier advice. An
     * entry with text becomes a label and any other entry becomes a hyperlink. The bold flag
     * applies to both kinds.
     */
    public void setNoGpuAdvice(NoGpuAdvice ad)
    {
        noGpuMessagePane.getChildren().clear();
        for(NoGpuAdvice.Entry entry : ad.entries) {
            Node node;
            if (entry.text != null) {
                node = new Label(entry.text);
                noGpuMessagePane.getChildren().add(node);
            } else {
                node = new BrowserHyperlink(entry.hyperlinkText, entry.hyperlinkUrl);
                noGpuMessagePane.getChildren().add(node);
            }
            if (entry.bold) node.setStyle("-fx-font-weight: bold");
        }
    }

    /**
     * Launches an installer-managed application through the install4j launcher API with the fixed
     * arguments shown. The callback only logs the exit value and the shutdown notice, and an
     * IOException is logged rather than rethrown.
     */
    public void menuUpdate(ActionEvent actionEvent)
    {
        try {
            logger.error("Installer vars: " + Variables.getInstallerVariables());
            Variables.getInstallerVariable("sys.installationDir");
            ApplicationLauncher.launchApplication("292", new String[]{"-q", "-wait", "20"}, false,
                new ApplicationLauncher.Callback()
                {
                    public void exited(int exitValue)
                    {
                        logger.info("BenchScreenController.exited:exitValue = [" + exitValue + "]");
                    }

                    public void prepareShutdown()
                    {
                        logger.info("BenchScreenController.prepareShutdown:");
                    }
                });
        } catch (IOException e) {
            logger.error("Update error", e);
        }
    }

    /**
     * Standalone preview of the finished-screen layout. Loading the FXML starts a real benchmark
     * through initialize, after which the test forces earnings values and calls benchComplete
     * directly.
     */
    public static class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception
        {
            try
            {
                FXMLLoader loader = MainApp.createLoader("BenchScreen.fxml");
                // Load root layout from fxml file.
                BorderPane rootLayout = loader.load();
                BenchScreenController ctr = loader.getController();
                // A positive total with a positive CPU share shows the no-GPU pane, unless
                // maxDayEarnGpu is already positive, before the sample advice below replaces its
                // contents.
                ctr.benchmark.maxDayEarn.set(1.0);
                ctr.benchmark.maxDayEarnCpu.set(1.0);
                ctr.benchComplete();
                ctr.setNoGpuAdvice(
                    new NoGpuAdvice()
                        .addLabels("bla bla bla ", "ble ble ble ", "bla bla bla ", "ble ble ble ", "bla bla bla ", "ble ble ble ")
                        .addHyperlink("link", "http://google.com")
                        .addEntry(new NoGpuAdvice.Entry(" Some bold ").bold())
                );
                rootLayout.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
                Scene scene = new Scene(rootLayout);
                primaryStage.setScene(scene);
                primaryStage.setScene(scene);
                primaryStage.show();
            }
            catch (IOException e) { throw new RuntimeException(e); }

        }
        /**
         * Fixing the default locale makes the preview use the US resources and number formatting
         * whatever the machine's settings are.
         */
        public static void main(String[] args) throws Exception {
            Locale.setDefault(Locale.US);
            launch(args);
        }
    }

}
