package com.selmero.client.ui;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.selmero.client.config.Config;
import com.selmero.client.config.UpdateInstaller;
import com.selmero.client.logic.Listener;
import com.selmero.client.logic.PlanSchedule;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.miners.JobRunner;
import com.selmero.client.miners.MinerListener;
import com.selmero.client.miners.MinerRunner;
import com.selmero.client.persist.Root;
import com.selmero.client.util.ClientUtils;
import com.selmero.common.model.exceptions.IncorrectPasswordException;
import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;
import com.selmero.common.sec.PasswordHasher;
import com.selmero.common.util.NoObfuscate;
import com.selmero.common.util.Utils;
import com.selmero.fx.Exclamation;
import com.selmero.fx.SharesMonitor;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang3.tuple.Pair;
import org.fxmisc.easybind.EasyBind;
import org.fxmisc.easybind.monadic.MonadicBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main screen controller. It binds miner, balance and connection state to the SharesMonitor view,
 * and handles power mode, admin lock, logout and dialogs.
 */
@NoObfuscate
public class MainScreenController extends AbstractScreenController  {

    private static final Logger logger = LoggerFactory.getLogger(MainScreenController.class);
    public MenuBar menuBar;
    public ToggleGroup perf;
    public MenuItem menuItemUpdate;
    public Node balancePane;
    public ProgressIndicator balanceWaitingProgress;
    SharesMonitor sharesMonitor;

    public ProgressBar cpuPower;

    public ProgressBar gpuPower;

    public Label accountLabel;

    public Label balanceBtc;

    public Label balanceFiat;

    public Label btcExchangeRate;

    public RadioButton radio100;
    public RadioButton radio90;
    public RadioButton radio50;
    public RadioButton radioSmart;

    public RadioButton radioOff;
    public Hyperlink smartAdvancedSettings;

    public Label radioOffLabel;

    public FlowPane connectingPane;

    public BorderPane monitorPane;

    public Label currentSmartStateLabel;

    public Label smartStateFullLabel;

    public Label smartStateLightLabel;

    public Label smartStateBatteryLabel;

    public Exclamation warNoIdleProgramRunning;

    /**
     * Only added to the menu bar in admin mode.
     */
    private Menu unlockMenu = new Menu("Admin");

    private MenuItem unlockMenuItem = new MenuItem("Unlock") {
        {
            this.setOnAction(event -> {
                // The item text doubles as the lock state: "Unlock" means the view is currently
                // locked.
                if ("Unlock".equals(this.getText())) {
                    PasswordDialog passwordDialog = new PasswordDialog();
                    passwordDialog.initOwner(MainApp.INST.getPrimaryStage());
                    Optional<String> s = passwordDialog.showAndWait();
                    if (s.isPresent()) {
                        String passHashOrig = WorldManager.getInstance().getStorage().get().passHash;
                        // the first 12 characters of the stored hash are its salt
                        String passHash = new PasswordHasher().encrypt(s.get(), passHashOrig.substring(0, PasswordHasher.SettingsLength));
                        // Unlocks only when the recomputed hash matches the stored one. A wrong
                        // password does nothing.
                        if (passHashOrig.equals(passHash)) {
                            viewOnlyUnlock();
                        }
                    }

                } else {
                    viewOnlyLock();
                }
            });
            unlockMenu.getItems().add(this);
        }
    };

    private transient Listener listenerRef;
    private transient long lastCpuShareTime;
    private transient long lastGpuShareTime;
    private transient long lastCpuShareHashrate;
    private transient long lastGpuShareHashrate;
    private List<ClientWorkerDataUpdate> deviceIds = new ArrayList<>();

    /**
     * Builds the tooltip for the device bar at deviceIdx, an index into deviceIds. Out-of-range
     * indices give no tooltip.
     */
    private Function<Integer, Tooltip> deviceTooltipSupplier = new Function<Integer, Tooltip>() {
        @Override
        public Tooltip apply(Integer deviceIdx) {
            if (deviceIdx < 0 || deviceIdx >= deviceIds.size()) {
                return null;
            }
            List<Pair<Date, ClientWorkerDataUpdate>> hist = WorldManager.getInstance().myDevicesHistory.get(deviceIds.get(deviceIdx).machineId);
            String s = deviceIds.get(deviceIdx).computerName == null ? "" :
                    "Name: " + deviceIds.get(deviceIdx).computerName + "\n";
            s +=  "DeviceID: " + deviceIds.get(deviceIdx).machineId + "\n" +
                    "IP: " + deviceIds.get(deviceIdx).ipAddress + "\n";
            if (hist != null && !hist.isEmpty()) {
                // Works on a copy, so the scan, the sum and the first-entry read all see one
                // snapshot.
                hist = new ArrayList<>(hist);
                Date lastShare = null;
                // Entries are taken as oldest first: the newest entry with earnings is searched
                // from the end, and hist.get(0) marks the start of the period.
                for (int i = hist.size() - 1; i >= 0; i--) {
                    if (hist.get(i).getRight().btcEarned > 0.0) {
                        lastShare = hist.get(i).getLeft();
                        break;
                    }
                }
                Double sum = hist.stream().mapToDouble(p -> p.getRight().btcEarned).sum();
                if (lastShare != null) {
                    s += "Last share mined: " + Utils.longToTimePeriod(System.currentTimeMillis() - lastShare.getTime()) + " ago\n";
                } else {
                    s += "No shares for the last " + Utils.longToTimePeriod(System.currentTimeMillis() - hist.get(0).getLeft().getTime()) + "\n";
                }
                // BTC times 1000 gives mBTC. For example, 0.0000025 BTC prints as 0.00250000 mBTC.
                s += String.format("Earned %.8f mBTC for the last %s\n", sum * 1000, Utils.longToTimePeriod(System.currentTimeMillis() - hist.get(0).getLeft().getTime()));
            }
            return new Tooltip(s);
        }
    };

    /**
     * The last 100 share amounts. Only circleSizeV1 uses them.
     */
    CircularFifoQueue<Double> movingShareBtcAmount = new CircularFifoQueue<>(100);
    double minEarning = 0.00000001;

    private String getSharesLabel(Map<MinerListener.ShareStatus, Integer> shares) {
        int accepted = shares.getOrDefault(MinerListener.ShareStatus.OK, 0);
        int invalid = shares.getOrDefault(MinerListener.ShareStatus.InvalidShare, 0);
        // Everything that is neither OK nor InvalidShare counts as stale. For example, OK 10,
        // Invalid 1 and a total of 14 give 10/3/1.
        int otherRejected = shares.values().stream().mapToInt(i -> i).sum();
        otherRejected -= accepted + invalid;
        return "Shares (Good/Stale/Invalid): " + accepted + "/" + otherRejected + "/" + invalid;
    }

    /**
     * Maps the amount linearly into [2, 8] between the smallest and largest of the last 100
     * amounts. If all are equal, the result is 5.
     */
    private double circleSizeV1(double shareBtcAmount) {
        movingShareBtcAmount.add(shareBtcAmount);
        double maxShareBtc = movingShareBtcAmount.stream().mapToDouble(d -> d).max().getAsDouble();
        double minShareBtc = movingShareBtcAmount.stream().mapToDouble(d -> d).min().getAsDouble();

        double minCircleSize = 2.0;
        double maxCircleSize = 8.0;

        maxShareBtc = Math.max(maxShareBtc, shareBtcAmount);
        minShareBtc = Math.min(minShareBtc, shareBtcAmount);
        if (maxShareBtc == minShareBtc) {
            return (minCircleSize + maxCircleSize) / 2;
        }
        double f = (shareBtcAmount - minShareBtc) / (maxShareBtc - minShareBtc);
        return minCircleSize + f * (maxCircleSize - minCircleSize);
    }

    // circle size grows with the square root of the earned amount, clamped to [min, max]
    private double circleSize(double shareBtcAmount) {
        // Worked numbers: 4 × minEarning gives f = 2 and size 3.0. 100 × minEarning gives f = 10,
        // so 15 is clamped to 8. Anything below minEarning gives 1.5.
        double f = Math.sqrt(shareBtcAmount / minEarning);
        double minCircleSize = 1.5;
        double maxCircleSize = 8.0;

        return Math.max(Math.min(minCircleSize * f, maxCircleSize), minCircleSize);
    }

    /**
     * Null-safe chain from scene to window to showing. It holds null while the pane is not in a
     * window.
     */
    MonadicBinding<Boolean> isShowingBinding() {
        return EasyBind.select(monitorPane.sceneProperty())
                .select(Scene::windowProperty)
                .selectObject(Window::showingProperty);
    }

    /**
     * Share animations are only started while the window is showing.
     */
    private boolean isShowing() {
        return monitorPane.getScene() != null && monitorPane.getScene().getWindow() != null && monitorPane.getScene().getWindow().isShowing();
    }

    private String lastShareString(long lastT, long lastHashrate) {
        // A time of 0 means no share has been seen since this controller started.
        if (lastT == 0) {
            return "No shares found so far. Current hashrate: " + Utils.hashrateString(lastHashrate);
        }
        return "Last share found " + Utils.longToTimePeriod(System.currentTimeMillis() - lastT) + " ago" +
                " at hashrate " + Utils.hashrateString(lastHashrate);
    }


    /**
     * Disables every menu except Admin, plus all power controls. The Admin menu stays usable so
     * the view can be unlocked.
     */
    private void viewOnlyLock() {
        menuBar.getMenus().stream()
                .filter(m -> m != unlockMenu)
                .forEach(m -> {
                    m.setDisable(true);
                });
        smartAdvancedSettings.setDisable(true);
        radioOff.setDisable(true);
        radioSmart.setDisable(true);
        radio100.setDisable(true);
        radio90.setDisable(true);
        radio50.setDisable(true);
        unlockMenuItem.setText("Unlock");
    }

    private void viewOnlyUnlock() {
        menuBar.getMenus().stream()
                .forEach(m -> {
                    m.setDisable(false);
                });
        smartAdvancedSettings.setDisable(false);
        radioOff.setDisable(false);
        radioSmart.setDisable(false);
        radio100.setDisable(false);
        radio90.setDisable(false);
        radio50.setDisable(false);
        unlockMenuItem.setText("Lock");
    }

    private boolean once;

    /**
     * Runs at most once per controller instance, even if the window is shown again. "Ignore"
     * stores the current version so the question is never asked again. "Later" stores nothing, so
     * a new controller asks again.
     */
    private void checkBenchmarkVersion() {
        if (once) {
            return;
        }
        once = true;
        Root root = WorldManager.getInstance().getStorage().get();
        // A null version is handled the same as an older one.
        if (root.benchVersion == null || root.benchVersion < Root.CurBenchmarkVersion) {
            ButtonType runBench = new ButtonType(
                    MainApp.getResource("main.rerun.bench.dlg.button.run"), ButtonBar.ButtonData.YES);
            ButtonType remind = new ButtonType(
                    MainApp.getResource("main.rerun.bench.dlg.button.later"), ButtonBar.ButtonData.NEXT_FORWARD);
            ButtonType ignore = new ButtonType(
                    MainApp.getResource("main.rerun.bench.dlg.button.ignore"), ButtonBar.ButtonData.CANCEL_CLOSE);
            FXUtils.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "",
                        runBench,
                        remind,
                        ignore);
                Label label1 = new Label(MainApp.getResource("main.rerun.bench.dlg.text"));
                label1.setWrapText(true);
                VBox box = new VBox(label1);
                box.setPrefWidth(MainApp.INST.getPrimaryStage().getWidth() * 0.8);
                alert.getDialogPane().contentProperty().set(box);
                alert.initOwner(MainApp.INST.getPrimaryStage());
                alert.setTitle(MainApp.getResource("main.rerun.bench.dlg.title"));
                alert.setHeaderText(null);

                // show() does not block, so the choice is handled in this listener.
                alert.resultProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue == runBench) {
                        MainApp.INST.setScreen("BenchScreen");
                    } else if (newValue == ignore) {
                        root.benchVersion = Root.CurBenchmarkVersion;
                        WorldManager.getInstance().getStorage().save();
                    }
                });
                alert.show();
            });
        }
    }

    @FXML
    private void initialize() {
        WorldManager WM = WorldManager.getInstance();
        JobRunner jobRunner = WM.getJobRunner();
        logger.info("UI: initialize: start");
        super.init();
        if (Config.INST.isDevelop()) {
            menuItemUpdate.setVisible(true);
        }
        if (Config.INST.isAdminMode()) {
            menuBar.getMenus().add(unlockMenu);
            // In admin mode the screen starts locked.
            viewOnlyLock();
        }
        if (Config.INST.isHideEmail()) {
            accountLabel.setVisible(false);
        }
        if (Config.INST.isHideBalance()) {
            balancePane.setVisible(false);
        }
        if (WM.getStorage().get().remoteClientConfig.powerOffInvisible) {
            radioOff.setVisible(false);
            radioOffLabel.setVisible(false);
        }
        logger.info("UI: initialize: creating SharesMonitor");
        sharesMonitor = new SharesMonitor(MainApp.getResourceBundle(),
                t -> logger.error("Unhandled exception in UI", t));
        sharesMonitor.setRunLaterExecutor(FXUtils::runLater);
        monitorPane.setCenter(sharesMonitor);

        // Replace the FXML bars with the monitor's own bars, so the bindings below and the dialog
        // owner lookup use the bars that are on screen.
        cpuPower = sharesMonitor.cpuProgress.progressBar;
        gpuPower = sharesMonitor.gpuProgress.progressBar;

        accountLabel.textProperty().setValue(WM.getUser());

        sharesMonitor.devicesProgress.progressBar.setTooltipSupplier(deviceTooltipSupplier);

        // Registered through addWeak. listenerRef keeps a strong reference to the listener for as
        // long as this controller exists.
        WM.listeners.addWeak(listenerRef = new Listener() {
            @Override
            public void submitStatus(List<ClientWorkerDataUpdate> workers, List<ServiceClientIfc.MinedShare> thisWorkerUpdate, ServiceClientIfc.FriendsUpdate friendsUpdate, double totalBalance) {
                // Only shares with a positive cost animate or update the last share times. The
                // times are updated even while hidden, so the tooltips stay current.
                for (ServiceClientIfc.MinedShare myShare : thisWorkerUpdate) {
                    if (myShare.btcCost > 0) {
                        // minerType 1 is the CPU miner, anything else the GPU miner
                        if (myShare.minerType == 1) {
                            if (isShowing()) {
                                sharesMonitor.startShare(sharesMonitor.cpuPath, circleSize(myShare.btcCost));
                            }

                            lastCpuShareTime = System.currentTimeMillis();
                        } else {
                            if (isShowing()) {
                                sharesMonitor.startShare(sharesMonitor.gpuPath, circleSize(myShare.btcCost));
                            }
                            lastGpuShareTime = System.currentTimeMillis();
                        }
                    }
                }

                if (isShowing()) {
                    // Device bars are rebuilt on every update, one 0.1 segment per worker.
                    // deviceIds is replaced in the same order, so a bar's index matches its
                    // tooltip index.
                    sharesMonitor.devicesProgress.progressBar.valuesProperty().clear();
                    List<ClientWorkerDataUpdate> devices = new ArrayList<>();
                    for (ClientWorkerDataUpdate worker : workers) {
                        if (worker.btcEarned > 0) {
                            sharesMonitor.startShare(sharesMonitor.devicesPath, circleSize(worker.btcEarned));
                        }
                        sharesMonitor.devicesProgress.progressBar.valuesProperty().add(0.1);
                        devices.add(worker);
                    }
                    deviceIds = devices;
                    // Friend bars are rebuilt only when the online count changed.
                    if (sharesMonitor.friendsProgress.progressBar.valuesProperty().size() != friendsUpdate.friendsOnline) {
                        sharesMonitor.friendsProgress.progressBar.valuesProperty().clear();
                        for (int i = 0; i < friendsUpdate.friendsOnline; i++) {
                            sharesMonitor.friendsProgress.progressBar.valuesProperty().add(0.1);
                        }
                    }
                    if (friendsUpdate.btcFriendsEarned > 0) {
                        sharesMonitor.startShare(sharesMonitor.friendsPath, circleSize(friendsUpdate.btcFriendsEarned));
                    }
                }

            }
        });

        // Wrapped in Helper so hashrate changes reach the bar through FXUtils.runLater.
        cpuPower.progressProperty().bind(new Helper<>(jobRunner.cpuHashrateFactor));
        gpuPower.progressProperty().bind(new Helper<>(jobRunner.gpuHashrateFactor));

        Binding<Boolean> cpuMinerStarting = EasyBind.select(jobRunner.cpuMinerProperty()).selectObject(MinerRunner::startingProperty);
        Binding<Boolean> gpuMinerStarting = EasyBind.select(jobRunner.gpuMinerProperty()).selectObject(MinerRunner::startingProperty);

        sharesMonitor
                .cpuProgress
                .waitingIndicator
                .visibleProperty()
                .bind(new Helper(Bindings.createBooleanBinding(() -> cpuMinerStarting.getValue() == Boolean.TRUE, cpuMinerStarting))
                );
        sharesMonitor
                .gpuProgress
                .waitingIndicator
                .visibleProperty()
                .bind(new Helper(Bindings.createBooleanBinding(() -> gpuMinerStarting.getValue() == Boolean.TRUE, gpuMinerStarting))
                );


        Binding<Boolean> cpuMinerRunning = EasyBind.select(jobRunner.cpuMinerProperty()).selectObject(MinerRunner::runningProperty);
        Binding<Boolean> gpuMinerRunning = EasyBind.select(jobRunner.gpuMinerProperty()).selectObject(MinerRunner::runningProperty);


        // Disabled unless the miner is running. No miner counts as not running.
        sharesMonitor.cpuProgress.disableProperty().bind(new Helper(Bindings.createBooleanBinding(() -> cpuMinerRunning.getValue() != Boolean.TRUE, cpuMinerRunning)));
        sharesMonitor.gpuProgress.disableProperty().bind(new Helper(Bindings.createBooleanBinding(() -> gpuMinerRunning.getValue() != Boolean.TRUE, gpuMinerRunning)));

        sharesMonitor.cpuPath.visibleProperty().bind(jobRunner.cpuMinerProperty().isNotNull());
        sharesMonitor.gpuPath.visibleProperty().bind(jobRunner.gpuMinerProperty().isNotNull());
        sharesMonitor.cpuLabel.disableProperty().bind(jobRunner.cpuMinerProperty().isNull());
        sharesMonitor.gpuLabel.disableProperty().bind(jobRunner.gpuMinerProperty().isNull());

        DoubleDelayer delayedTotalEarnings = new DoubleDelayer(WM.balanceBtc, sharesMonitor.getAnimationLengthMs())
                .withNoDelayOnNext();

        // BTC times 1000 gives mBTC. For example, 0.0025 BTC shows as 2.50000000 mBTC.
        DoubleBinding delayedTotalEarningsMbtc = delayedTotalEarnings.multiply(1000);

        balanceBtc.textProperty().bind(
                new Helper<>(
                        Bindings.format("%.8f mBTC",
                                new DoubleCounter(delayedTotalEarningsMbtc, 2000, 20)
                                        .withNoFirstAnimation())));

        balanceFiat.textProperty().bind(
                new Helper<>(
                        ClientUtils.convertNativeCurrency(
                                8, true, new DoubleCounter(
                                        delayedTotalEarnings, 2000, 20)
                                        .withNoFirstAnimation())));

        btcExchangeRate.textProperty().bind(
                new Helper<>(
                        ClientUtils.formatNativeCurrency(
                                2, true, WM.exchangeRate)));

        connectingPane.visibleProperty().bind(new Helper<>(WM.getService().handshakeComplete.not()));

        // The spinner shows while connecting or while the balance is below 1e-11. The balance pane
        // is disabled whenever the spinner is visible.
        balanceWaitingProgress.visibleProperty().bind(
                new Helper<>(connectingPane.visibleProperty().or(WM.balanceBtc.lessThan(1e-11)))
        );
        balancePane.disableProperty().bind(balanceWaitingProgress.visibleProperty());

        MonadicBinding<String> cpuMinerId = EasyBind.map(jobRunner.cpuMinerProperty(),
                m -> m == null ? "N/A" : m.descriptor.getMinerId());
        MonadicBinding<String> gpuMinerId = EasyBind.map(jobRunner.gpuMinerProperty(),
                m -> m == null ? "N/A" : m.descriptor.getMinerId());
        ObjectProperty<Map<MinerListener.ShareStatus, Integer>> cpuShares = jobRunner.cpuShares;
        String origCpuTooltip = sharesMonitor.questionCPU.getTooltip();
        // Recomputed when the shares map changes or the poller property fires, so the "ago" text
        // is re-rendered while the tooltip is up.
        sharesMonitor.questionCPU.tooltipProperty().bind(new Helper<>(
                Bindings.createStringBinding(
                        () -> origCpuTooltip + "\n\n" +
                                getSharesLabel(cpuShares.get()) + "\n" + cpuMinerId.get() + "\n" +
                                lastShareString(lastCpuShareTime, lastCpuShareHashrate),
                        cpuShares, sharesMonitor.questionCPU.tooltipVisibleTimerPollerProperty()
                )
        ));
        sharesMonitor.questionCPU.tooltipVisibleProperty().addListener((observable, oldValue, newValue) -> {
        });

        ObjectProperty<Map<MinerListener.ShareStatus, Integer>> gpuShares = jobRunner.gpuShares;
        String origGpuTooltip = sharesMonitor.questionGPU.getTooltip();

        sharesMonitor.questionGPU.tooltipProperty().bind(new Helper<>(
                Bindings.createStringBinding(
                        () -> origGpuTooltip + "\n\n" +
                                getSharesLabel(gpuShares.get()) + "\n" + gpuMinerId.get() + "\n" +
                                lastShareString(lastGpuShareTime, lastGpuShareHashrate),
                        gpuShares, sharesMonitor.questionGPU.tooltipVisibleTimerPollerProperty()
                )
        ));
        sharesMonitor.questionGPU.tooltipVisibleProperty().addListener((observable, oldValue, newValue) -> {
        });

        EasyBind.select(jobRunner.gpuMinerProperty()).selectObject(MinerRunner::hashrateProperty).addListener(
                (observable, oldValue, newValue) -> {
                    // Keeps the last positive hashrate. A null or zero value, such as when the
                    // miner stops, does not overwrite it.
                    lastGpuShareHashrate = newValue == null || newValue.longValue() <= 0 ? lastGpuShareHashrate : newValue.longValue();
                });

        EasyBind.select(jobRunner.cpuMinerProperty()).selectObject(MinerRunner::hashrateProperty).addListener(
                (observable, oldValue, newValue) -> {
                    lastCpuShareHashrate = newValue == null || newValue.longValue() <= 0 ? lastCpuShareHashrate : newValue.longValue();
                });
        logger.info("UI: initialize: MiningPlan: {}", WM.getMiningPlan().defaultPlan);
        if (!WM.getMiningPlan().isSmart()) {
            double savedPower = WM.getMiningPlan().getSimplePower();
            logger.info("UI: initialize: non Smart plan: {}", savedPower);
            // Each saved power value selects the first radio whose threshold it does not exceed.
            // For example, 0.3 selects 50% and 0.95 selects 100%. A value above 1 selects none.
            if (savedPower <= 0.1) {
                radioOff.selectedProperty().set(true);
            } else if (savedPower <= 0.5) {
                radio50.selectedProperty().set(true);
            } else if (savedPower <= 0.9) {
                radio90.selectedProperty().set(true);
            } else if (savedPower <= 1) {
                radio100.selectedProperty().set(true);
            }
        } else {
            logger.info("UI: initialize: Smart plan");
            radioSmart.selectedProperty().set(true);
        }

        currentSmartStateLabel.visibleProperty().bind(new Helper(WM.smartState.isNotEqualTo(WorldManager.SmartState.NotSmart)));
        smartStateFullLabel.visibleProperty().bind(new Helper(WM.smartState.isEqualTo(WorldManager.SmartState.Full)));
        smartStateLightLabel.visibleProperty().bind(new Helper(WM.smartState.isEqualTo(WorldManager.SmartState.Light)));
        smartStateBatteryLabel.visibleProperty().bind(new Helper(WM.smartState.isEqualTo(WorldManager.SmartState.Battery)));
        // The warning shows only when the list is non-empty and a smart state label is visible.
        warNoIdleProgramRunning.visibleProperty().bind(new Helper(
                WM.getPlanScheduler().noIdleProgramsRunning.emptyProperty().not().and(currentSmartStateLabel.visibleProperty())));
        warNoIdleProgramRunning.tooltipProperty().bind(
                Bindings.createStringBinding(
                        () -> MainApp.getResource("main.power.smart.state.noIdleProgramRunning.1") + "\n\n" +
                                WM.getPlanScheduler().noIdleProgramsRunning.stream().collect(Collectors.joining("\n")) + "\n\n" +
                                MainApp.getResource("main.power.smart.state.noIdleProgramRunning.2"),
                        WM.getPlanScheduler().noIdleProgramsRunning)
        );

        logger.info("UI: initialize: initializing connect");
        // Each new connection future gets this callback. Only IncorrectPasswordException leads to
        // logout. The callback runs on the completing thread, so logout is posted with runLater.
        WM.getService().connectionResult.addListener((observable, oldValue, newValue) -> {
                    Futures.addCallback(
                            newValue,
                            new FutureCallback<Boolean>() {

                                @Override
                                public void onSuccess(Boolean result) {
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    if (t instanceof IncorrectPasswordException) {
                                        logger.warn("Couldn't login with existing password. Probably was changed on server");
                                        MainApp.INST.showMainWindow();
                                        MainScreenController controller = MainScreenController.this;
                                        FXUtils.runLater(() -> controller.logout());
                                    }
                                }
                            }, MoreExecutors.directExecutor()
                    );
                }
        );
        // Started after the listener above is attached, so the first connection result is
        // observed.
        WM.getService().initConnectAsync(0L);
        WM.state.setValue(WorldManager.State.Regular);
        // The benchmark version check waits until the window is actually showing.
        isShowingBinding().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue) {
                checkBenchmarkVersion();
            }
        });
        logger.info("UI: initialize: complete");
    }

    public void powerChanged(ActionEvent actionEvent) {
        logger.info("UI: powerChanged");
        // Falls back to a power of 0.0 when no radio is selected. Smart uses the stored smart
        // plan.
        PlanSchedule miningPlan = new PlanSchedule(0.0);

        if (radio100.isSelected()) {
            miningPlan = new PlanSchedule(1.0);
        }
        if (radio90.isSelected()) {
            miningPlan = new PlanSchedule(0.9);
        }
        if (radio50.isSelected()) {
            miningPlan = new PlanSchedule(0.5);
        }
        if (radioOff.isSelected()) {
            miningPlan = new PlanSchedule(0.0);
        }
        if (radioSmart.isSelected()) {
            miningPlan = WorldManager.getInstance().getStorage().get().smartMiningPlan;
        }
        WorldManager.getInstance().setNewMiningPlan(miningPlan);
        logger.info("UI: powerChanged done");
    }

    public void logoutMenuAction(ActionEvent actionEvent) {
        getLogger().info("UI: logoutMenuAction");

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(MainApp.INST.getPrimaryStage());
        alert.setTitle(MainApp.getResource("menu.logout.dialog.title"));
        alert.setHeaderText(null);
        alert.setContentText(MainApp.getResource("menu.logout.dialog.text"));

        Optional<ButtonType> ret = alert.showAndWait();
        // Only OK logs out. Any other button leaves the session as it is.
        if (ret.get() == ButtonType.OK) {
            logout();
        }
        logger.info("UI: logoutMenuAction: done");
    }

    /**
     * The stored hash is cleared and saved first, so the next start needs a login. The session is
     * dropped before the email screen is shown.
     */
    private void logout() {
        getLogger().info("logout");
        WorldManager.getInstance().getStorage().get().passHash = null;
        WorldManager.getInstance().getStorage().save();
        WorldManager.getInstance().state.set(WorldManager.State.NeedLogin);
        WorldManager.getInstance().getService().dropCurrentSession();
        MainApp.INST.setScreen("EmailScreen");
    }

    public void menuRestartBenchmark(ActionEvent actionEvent) {
        logger.info("UI: menuRestartBenchmark");
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(MainApp.INST.getPrimaryStage());
        alert.setTitle(MainApp.getResource("menu.restartBench.dialog.title"));
        alert.setHeaderText(null);
        alert.setContentText(MainApp.getResource("menu.restartBench.dialog.text"));

        Optional<ButtonType> ret = alert.showAndWait();
        if (ret.get() == ButtonType.OK) {
            logger.info("UI: menuRestartBenchmark: ok");
            MainApp.INST.setScreen("BenchScreen");
        } else {
            logger.info("UI: menuRestartBenchmark: cancelled");
        }
    }

    public void smartSettingsClicked(ActionEvent actionEvent) {
        logger.info("UI: smartSettingsClicked");
        try {
            FXMLLoader loader = MainApp.createLoader("SmartSettings.fxml");
            BorderPane rootLayout = loader.load();
            Stage dialog = new Stage();
            dialog.setScene(new Scene(rootLayout));
            SmartSettingsController ctrl = loader.getController();
            ctrl.setDialog(dialog);

            // Modal for the whole application. The owner is taken from cpuPower, which after
            // initialize is the monitor's bar, so it must be in a shown scene.
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.initOwner(cpuPower.getScene().getWindow());
            dialog.show();
            logger.info("UI: smartSettingsClicked:done");
        } catch (IOException e) {
            logger.error("UI: smartSettingsClicked", e);
            throw new RuntimeException(e);
        }
    }

    public void onMenuUpdate(ActionEvent actionEvent) {
        UpdateInstaller.installUpdate("http://updates.example/client/update-test.jar", "update-test.jar", "");
    }

    public void myAccountMenu(ActionEvent actionEvent) {
        getLogger().info("UI: myAccountMenu");
        try {
            // The email is URL-encoded as a query parameter. String.valueOf turns a null user into
            // the text "null".
            Desktop.getDesktop().browse(new URI(MainApp.getResource("url.login") + "?email=" + URLEncoder.encode(String.valueOf(WorldManager.getInstance().getUser()), "UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    Logger getLogger() {
        return logger;
    }

    public static class B {
        ObjectProperty<A> b = new SimpleObjectProperty<>();

        public A getB() {
            return b.get();
        }

        public ObjectProperty<A> bProperty() {
            return b;
        }

        public void setB(A b) {
            this.b.set(b);
        }
    }

    public static class A {
        BooleanProperty a = new SimpleBooleanProperty();

        public boolean getA() {
            return a.get();
        }

        public BooleanProperty aProperty() {
            return a;
        }

        public void setA(boolean a) {
            this.a.set(a);
        }
    }

    public static void main(String[] args) throws Exception {
        IntegerProperty p = new SimpleIntegerProperty();
        p.set(2);
        EasyBind.subscribe(p, n -> System.out.println("###" + n));

        p.addListener((observable, oldValue, newValue) -> System.out.println(newValue));

        p.set(4);

    }
}
