/*
 * Holds the client's process-wide state as a lazily created singleton and wires it together. init
 * reads persisted storage to pick the starting State, installs the service proxy selector, builds
 * the plan scheduler and binds JavaFX properties for smart mode, exchange rate and balances. Two
 * listeners, one on state and one on service readiness, start mining when the client is Regular
 * and has a session, and stop it when either ends. Storage is the shared backing store: most
 * setters write their value there and save it next to updating the in-memory property. Status from
 * SharesScheduler flows into the listeners, the worker count and the per-device history.
 */
package com.selmero.client.logic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmero.client.config.BuildInfo;
import com.selmero.client.config.Config;
import com.selmero.client.exetools.ExecProcess;
import com.selmero.client.miners.BenchmarkAll;
import com.selmero.client.miners.JobRunner;
import com.selmero.client.miners.MinerDescriptor;
import com.selmero.client.miners.MinerRepo;
import com.selmero.client.net.ProxySelector;
import com.selmero.client.net.Service;
import com.selmero.client.net.selector.SimpleProxySelector;
import com.selmero.client.persist.MinerResult;
import com.selmero.client.persist.Root;
import com.selmero.client.persist.Storage;
import com.selmero.client.ui.MainApp;
import com.selmero.client.util.ClientUtils;
import com.selmero.client.util.ProcessList;
import com.selmero.client.util.SystemInfo;
import com.selmero.common.model.CoinData;
import com.selmero.common.model.Currency;
import com.selmero.common.model.NoGpuAdvice;
import com.selmero.common.model.Rates;
import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;
import com.selmero.common.net.service.ServiceServerIfc;
import com.selmero.common.util.LimitedList;
import com.selmero.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared by the whole client through getInstance; storage and minerRepo are created on first
 * access by their getters, not in the constructor.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class WorldManager {
    private static final Logger logger = LoggerFactory.getLogger(WorldManager.class);


    // Captured once when the class is loaded, so it marks the first use of this class rather than
    // when the instance was built.
    public static final long ProgramStartTime = System.currentTimeMillis();
    // Assigned only by getInstance, which runs init right after constructing.
    private static WorldManager INST;
    private MinerRepo minerRepo;
    private Storage storage;
    private PlanScheduler planScheduler;
    private Service service = new Service();
    private JobRunner jobRunner = new JobRunner();
    // Created in the constructor with submitStatus as its callback, so each status it produces
    // reaches the listeners and the device history.
    public final SharesScheduler sharesScheduler;

    // Every transition goes through the state listener installed in init, which drives jobRunner
    // through stateChanged.
    public enum State {
        Initial,     // no benchmark results stored yet
        NeedLogin,
        Benchmarking,// benchmark in progress; the job runner is reset when it ends
        Regular,     // mining runs whenever the service is connected
    }

    // Never set directly: init binds smartState to the plan scheduler's plan, battery and idle
    // properties.
    public enum SmartState {
        NotSmart,
        Full,   // smart plan, machine idle
        Light,  // smart plan, machine in use
        Battery // smart plan, running on battery
    }

    public final ObjectProperty<Currency> nativeCurrency = new SimpleObjectProperty<>(Currency.USD);
    public final ObjectProperty<Rates> curRates = new SimpleObjectProperty<>();
    public final DoubleProperty balanceBtc = new SimpleDoubleProperty();
    public final DoubleProperty balanceCur = new SimpleDoubleProperty();
    public final DoubleProperty exchangeRate = new SimpleDoubleProperty();
    public final IntegerProperty workersCount = new SimpleIntegerProperty();
    public final ObjectProperty<State> state = new SimpleObjectProperty<>(State.Initial);
    public final ObjectProperty<SmartState> smartState = new SimpleObjectProperty<>(SmartState.NotSmart);
    // Seeded from storage in init; any later change is written back to storage, and the process
    // tracker runs only while this list is non-empty.
    public final ObservableList<String> noIdlePrograms = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());

    public ListenerBroadcaster listeners = new ListenerBroadcaster();

    // Weak keys let processes that are no longer referenced drop out, and the shutdown hook kills
    // whichever remain; the values are always null.
    private Map<ExecProcess, Object> execs = new WeakHashMap<>();

    // Keyed by worker machineId; each list is a LimitedList built with pruner.
    public final Map<String, List<Pair<Date,ClientWorkerDataUpdate>>> myDevicesHistory = new HashMap<>();
    // history entries older than one hour get pruned
    private Function<Pair<Date,ClientWorkerDataUpdate>, Boolean> pruner = (p) -> System.currentTimeMillis() - p.getLeft().getTime() > TimeUnit.HOURS.toMillis(1);

    // Started and stopped only by the emptiness listener on noIdlePrograms in init.
    public final ProcessList.ProcessTracker noIdleProcessTracker = new ProcessList.ProcessTracker(1000);

    // Created by the first logSystemInfo call and reused afterwards, so the periodic log task is
    // scheduled only once.
    ScheduledExecutorService executor;


    // init runs after INST is assigned, so a getInstance call made from inside init returns this
    // partly initialised object instead of building a second one.
    public static WorldManager getInstance() {
        if (INST == null) {
            INST = new WorldManager();
            INST.init();
        }
        return INST;
    }

    // exchangeRate is only bound later in init, so until then it is 0 and balanceCur reads 0.
    // Afterwards, a balance of 0.002 BTC at a rate of 30000 gives balanceCur 60.
    private WorldManager() {
        sharesScheduler = new SharesScheduler(this::submitStatus);
        balanceBtc.bind(sharesScheduler.interpolatedBalanceBtc);
        balanceCur.bind(balanceBtc.multiply(exchangeRate));
    }

    // Forwards everything to the listeners first, then updates workersCount and appends a
    // timestamped snapshot per worker. Every reported machine gets a history list, but only
    // workers with btcEarned above zero add an entry, so a device that earned nothing keeps an
    // empty or older list.
    private void submitStatus(List<ClientWorkerDataUpdate> workers, List<ServiceClientIfc.MinedShare> thisWorkerUpdate,
                              ServiceClientIfc.FriendsUpdate friendsUpdate, double totalBalance) {
        listeners.submitStatus(workers, thisWorkerUpdate, friendsUpdate, totalBalance);
        workersCount.set(workers.size());

        for(ClientWorkerDataUpdate worker: workers) {
            List<Pair<Date,ClientWorkerDataUpdate>> deviceHist = myDevicesHistory.computeIfAbsent(worker.machineId, s-> new LimitedList<Pair<Date,ClientWorkerDataUpdate>>(pruner));
            if (worker.btcEarned > 0) {
                deviceHist.add(Pair.of(new Date(), worker));
            }
        }
    }

    // The state listener is added after the first state is chosen here, so picking Initial or
    // Regular fires no stateChanged and starts no mining; mining begins once the service later
    // reports ready.
    public void init() {
        logger.info("init: start");
        if (getStorage().get().minerResults.isEmpty()) {
            logger.info("init: minerResults is empty");
            state.setValue(State.Initial);
        } else {
            logger.info("init: has some minerResults");
            state.setValue(State.Regular);
        }


        // The device id is overwritten from config on every start, while installTime is written
        // only when absent, so it keeps the first launch time.
        getStorage().get().deviceId = Config.INST.getComputerId();
        getStorage().save();
        if (getStorage().get().installTime == null) {
            getStorage().get().installTime = System.currentTimeMillis();
            getStorage().save();
        }
        state.addListener((observable, oldValue, newValue) -> {
            logger.info("State changes {} => {}", oldValue, newValue);
            stateChanged(oldValue, newValue);
        });

        service.handshakeComplete.addListener((observable, oldValue, newValue) -> {
            logger.info("service.handshakeComplete changes {} => {}", oldValue, newValue);
        });

        // Each readiness change also triggers system info logging; the first one starts the
        // periodic logger.
        service.serviceReady.addListener((observable, oldValue, newValue) -> {
            logger.info("service.serviceReady changes {} => {}", oldValue, newValue);
            logSystemInfo();
            serviceConnectionChanged(oldValue, newValue);
        });
        // Precedence: a system property naming one server wins, then a saved permanent selector
        // class with its config, then the saved proxy list.
        if (System.getProperty("computta.server") != null) {
            logger.warn("init: Custom server specified: {}", System.getProperty("computta.server"));
            service.setProxySelector(new SimpleProxySelector(Collections.singletonList(System.getProperty("computta.server"))));
        } else if (getStorage().get().proxySelector != null) {
            logger.info("Setting permanent proxy selector: " + getStorage().get().proxySelector + " with config " + getStorage().get().proxySelectorConfig);
            setServiceProxySelector(getStorage().get().proxySelector, getStorage().get().proxySelectorConfig);
        } else {
	        logger.info("init: setting saved proxies: {}", getStorage().get().proxies);
	        service.setProxySelector(new SimpleProxySelector(getStorage().get().proxies));
        }
        logger.info("init: creating PlanScheduler for the plan: {}", getStorage().get().miningPlan);
        // The scheduler is built from the saved plan before jobRunner gets its power, because the
        // initial power is read from the scheduler.
        planScheduler = new PlanScheduler(getStorage().get().miningPlan);
        logger.info("init: set JobRunner to current power: {}", planScheduler.currentPower);
        jobRunner.setPower(planScheduler.currentPower);
        // Battery is checked before idle, so a smart plan on battery reports Battery even when the
        // machine is idle. The value is recomputed whenever the plan, battery mode or idle flag
        // changes.
        smartState.bind(Bindings.createObjectBinding(() -> {
                    if (!getPlanScheduler().currentPlan.get().isSmart())
                        return SmartState.NotSmart;
                    if (getPlanScheduler().batteryModeProperty().get())
                        return SmartState.Battery;
                    else if (getPlanScheduler().idleProperty().get())
                        return SmartState.Full;
                    else
                        return SmartState.Light;
                },
                getPlanScheduler().currentPlan, getPlanScheduler().batteryModeProperty(), getPlanScheduler().idleProperty()));

        // A stored currency overrides the config default; the property holds USD until this point.
        if (getStorage().get().nativeCurrency == null) {
            nativeCurrency.setValue(Config.INST.getNativeCurrency());
        } else {
            nativeCurrency.setValue(getStorage().get().nativeCurrency);
        }

        // Price of one BTC in the native currency, 0 while no rates are loaded; a change of rates
        // or currency recomputes it, which in turn updates balanceCur.
        exchangeRate.bind(Bindings.createDoubleBinding(() -> curRates.get() == null ? 0 :
                curRates.get().getExchangeRate(Currency.BTC,getNativeCurrency()),
            curRates, nativeCurrency ));

        // Fires only when emptiness flips: adding the first program starts the tracker and
        // removing the last stops it. It is attached before the saved programs are added, so a
        // non-empty saved list starts the tracker at once.
        ClientUtils.noGc(Bindings.isNotEmpty(noIdlePrograms)).addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                noIdleProcessTracker.start();
            } else {
                noIdleProcessTracker.stop();
            }
        });

        noIdlePrograms.addAll(getStorage().get().noIdlePrograms);
        // Attached after seeding, so loading the saved list does not write it straight back.
        noIdlePrograms.addListener((InvalidationListener) (o) -> {
            getStorage().save(r-> r.noIdlePrograms = noIdlePrograms);
        });

        logger.info("init: creating shutdownHook");
        // Kills the tracked external processes when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));

        // One-off background benchmark tied to a single build. v8BenchCount counts attempts and
        // 100 marks completion, so across restarts at most three attempts are made (counts 0, 1
        // and 2).
        if ("0.88".equals(BuildInfo.version)) {
            if (getStorage().get().v8BenchCount == 100) {
                logger.info("Xmrig bench already complete!");
            } else if (getStorage().get().v8BenchCount >= 3) {
                logger.info("Xmrig bench already started 3 times but not finished. Giving up");
            } else {
                // Runs a minute after init on its own thread. The counter is raised and saved
                // before benchmarking, so a run cut short by exit still counts as an attempt.
                Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                    try {
                        logger.info("Xmrig bench starting... ");
                        getStorage().get().v8BenchCount++;
                        getStorage().save();
                        ArrayList<MinerDescriptor> list = new ArrayList<>();
                        list.add(getMinerRepo().getDescriptorById("XmrigCpu/CPU_X64/XMRv8"));
                        list.add(getMinerRepo().getDescriptorById("XmrigCL/GPU_AMD/XMRv8"));
                        list.add(getMinerRepo().getDescriptorById("XmrigCuda/GPU_NVIDIA/XMRv8"));
                        // Blocks this thread until state is Regular and the benchmark has run;
                        // completion is recorded only after it returns.
                        runBackgroundBenchmark(list);

                        getStorage().get().v8BenchCount = 100;
                        getStorage().get().benchVersion = Root.CurBenchmarkVersion;
                        getStorage().save();

                        // Only logs the stored results whose miner id has the given prefix.
                        List<MinerResult> res = getStorage().get().minerResults.stream().filter(r -> r.minerId.startsWith("Xmrig")).collect(Collectors.toList());
                        logger.info("Xmrig bench complete: " + res);
                    } catch (Exception e) {
                        logger.error("Xmrig bench exception: " + e,e);
                    }

                }, 1, TimeUnit.MINUTES);
                logger.info("Xmrig bench scheduled. " + getStorage().get().v8BenchCount + " times so far");
            }
        }

        logger.info("init: done");
    }

    // Applies the plan to the live scheduler first, then persists it so the next init rebuilds the
    // scheduler with it.
    public void setNewMiningPlan(PlanSchedule plan) {
        logger.info("setNewMiningPlan: {}", plan);
        planScheduler.setPlan(plan);
        getStorage().get().miningPlan = plan;
        getStorage().save();
    }


    public PlanSchedule getMiningPlan() {
        return planScheduler.getPlan();
    }

    public PlanScheduler getPlanScheduler() {
        return planScheduler;
    }

    // Leaving Benchmarking resets jobRunner before anything else. Entering Regular starts mining
    // only if a session exists; otherwise leaving Regular stops it. Example: Regular to
    // Benchmarking stops mining, and Benchmarking back to Regular resets the runner, then restarts
    // it if connected.
    private void stateChanged(State oldState, State newState) {
        if (oldState == State.Benchmarking) {
            jobRunner.reset();
        }
        if (newState == State.Regular && isServiceConnected()) {
            jobRunner.startMining();
        } else if (oldState == State.Regular) {
            jobRunner.stopMining();
        }

    }

    // Acts only on edges. Becoming connected starts mining when state is Regular, and losing the
    // connection stops it. A ready event while not Regular does nothing, and stateChanged covers
    // the later move to Regular.
    private void serviceConnectionChanged(boolean connectedBefore, boolean connected) {
        if (!connectedBefore && connected && state.get() == State.Regular) {
            jobRunner.startMining();
        } else if (!connected && connectedBefore) {
            jobRunner.stopMining();
        }

    }

    public JobRunner getJobRunner() {
        return jobRunner;
    }

    // Created on first call and reused.
    public MinerRepo getMinerRepo() {
        if (minerRepo == null)
            minerRepo = new MinerRepo();
        return minerRepo;
    }

    // Created on first call and reused; every other method reaches persisted data through this.
    public Storage getStorage() {
        if (storage == null)
            storage = new Storage();
        return storage;
    }

    // When config reports "NA", builds an id from the install time instead: "i" plus its last
    // seven hex digits, or all of them if fewer. Example: installTime 4096 is hex "1000", giving
    // "i1000". It stays "NA" if no install time is stored.
    public String getDeviceId() {
        String osId = Config.INST.getComputerId();
        if ("NA".equals(osId)) {
            // no OS id available: derive one from the install time
            Long installTime = getStorage().get().installTime;
            if (installTime == null){
                return "NA";
            } else {
                String installId = Long.toHexString(installTime);
                return "i" + installId.substring(installId.length() - Math.min(7, installId.length()));
            }
        } else
            return osId;
    }

    public ObjectProperty<Rates> curRatesProperty() {
        return curRates;
    }

    public Rates getCurrentRates() {
        return curRates.get();
    }

    // Synchronized so that notifyAll is legal; it wakes threads waiting on this instance's monitor
    // once the new rates are set. The rate change also recomputes exchangeRate.
    public synchronized void setCurrentCoinData(CoinData coinData) {
        logger.info("Updating coin data: " + coinData);
        curRates.setValue(new Rates(coinData));
        notifyAll();

    }

    // Config is serialized with Jackson for the log line only, so a config that cannot be
    // serialized throws before anything is saved or applied. A permanent selector is saved first,
    // so init restores it on the next start unless the server system property is set.
    public void setProxySelector(String selectorClass, Object config, boolean permanent) throws Exception {
        logger.info("Setting new proxy selector: " + selectorClass + " with config " + new ObjectMapper().writeValueAsString(config));
        if (permanent) {
            getStorage().get().proxySelector = selectorClass;
            getStorage().get().proxySelectorConfig = config;
            getStorage().save();
        }
        setServiceProxySelector(selectorClass, config);
    }

    // Only persists a copy of the list. The running service keeps its current selector; init reads
    // the list on the next start, and only when no permanent selector is saved.
    public void setProxies(List<String> proxies) {
        logger.info("Setting new proxy list: " + proxies);
        getStorage().get().proxies = new ArrayList<>(proxies);
        getStorage().save();
    }
    // Loads the class by simple name from the selector package, so it needs a public no-argument
    // constructor. Any failure is logged and rethrown unchecked, so a bad saved selector makes
    // init, and with it getInstance, fail.
    public void setServiceProxySelector(String selectorClass, Object config) {
        try {
            Class<?> aClass = Class.forName("com.selmero.client.net.selector." + selectorClass);
            ProxySelector proxySelector = (ProxySelector) aClass.newInstance();
            proxySelector.init(config);
            service.setProxySelector(proxySelector);
        } catch (Exception e) {
            logger.error("Error setting up proxy selector " + selectorClass, e);
            throw new RuntimeException(e);
        }
    }

    // Falls back to the config's default login when no email is stored.
    public String getUser() {
        String ret = getStorage().get().userEmail;
        return ret == null ? Config.INST.getDefaultLogin() : ret;
    }

    // The miner password is the session id, so it is "fakeId" while disconnected.
    public String getMinerPasswd() {
        return getSessionId();
    }

    public Service getService() {
        return service;
    }

    // Returns a fixed placeholder while disconnected, so the caller gets a non-null string.
    public String getSessionId() {
        if (!isServiceConnected())
            return "fakeId";
        else
            return service.getSessionId();
    }

    // Null while disconnected; callers must check before use.
    public ServiceServerIfc getServiceIfc() {
        if (!isServiceConnected())
            return null;
        else
            return service.getSession().server;
    }

    public Currency getNativeCurrency() {
        return nativeCurrency.get();
    }

    public ObjectProperty<Currency> nativeCurrencyProperty() {
        return nativeCurrency;
    }

    // Persists before updating the property, so listeners reacting to the change already see the
    // stored value.
    public void setNativeCurrency(Currency curr) {
        getStorage().get().nativeCurrency = curr;
        getStorage().save();
        nativeCurrency.setValue(curr);
    }

    // Connected means a session id exists; serviceReady is not consulted.
    public boolean isServiceConnected() {
        return service != null && service.getSessionId() != null;
    }

    // Registered so the shutdown hook can kill it; held only weakly.
    public void execStarted(ExecProcess execProcess) {
        execs.put(execProcess, null);
    }

    // Blocks its caller, polling once a minute for as long as state is not Regular. Switching to
    // Benchmarking stops mining through stateChanged. Afterwards state returns to Regular even if
    // the benchmark threw, which resets the runner and resumes mining when connected. Then
    // jobRunner is asked to revisit its best miners.
    public void runBackgroundBenchmark(List<MinerDescriptor> miners) {
        logger.info("runBackgroundBenchmark entered: " + miners);
        while(state.get() != State.Regular) {
            logger.info("runBackgroundBenchmark cur state is " + state.get() + " waiting another minute...");
            Utils.sleep(1000 * 60);
        }
        BenchmarkAll benchmarkAll = new BenchmarkAll(miners);
        state.setValue(State.Benchmarking);
        try {
            benchmarkAll.start();
        } catch (Exception e) {
            logger.error("runBackgroundBenchmark exception", e);
        }
        logger.info("runBackgroundBenchmark bench complete");
        state.setValue(State.Regular);
        logger.info("runBackgroundBenchmark revisiting miners");
        getJobRunner().revisitBestMiners();
        logger.info("runBackgroundBenchmark finished");
    }


    // Runs on the shutdown hook thread and kills every process still held in execs.
    private void shutdown() {
        logger.info("Shutdown hook started");
        execs.keySet().forEach(ExecProcess::kill);
        logger.info("Shutdown hook complete");
    }

    // The first call starts a single-thread executor that logs the version and GPU caption at once
    // and then every 300 seconds. Each call also queues a one-off dump of OS, GPU, CPU, locale and
    // font info on that same thread, off the caller's thread.
    private void logSystemInfo() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleWithFixedDelay(() -> {
                logger.info("periodicalInfo: version: [" + BuildInfo.version +
                        (BuildInfo.versionMinor != null && !BuildInfo.versionMinor.isEmpty() ?  "."+BuildInfo.versionMinor : "") +
                        "], GPU Info: " + SystemInfo.getVideoAdaptersInfo().get("Caption"));
            }, 0, 300, TimeUnit.SECONDS);
        }
        executor.submit(() -> {
            logger.info("OS Info: {}", SystemInfo.getOSInfo());
            logger.info("GPU Info: {}", SystemInfo.getVideoAdaptersInfo());
            logger.info("CPU Info: {}", SystemInfo.getProcessorsInfo());
            logger.info("Default Locale: {}, display: {}, format: {}", Locale.getDefault(), Locale.getDefault(Locale.Category.DISPLAY),
                    Locale.getDefault(Locale.Category.FORMAT));
            logger.info("Local font render supported: {}", MainApp.isLocaleFontRenderSupported());
        });
    }

    // Sends the video adapter info plus the default locale's language and country to the server;
    // any Throwable is logged and turned into null.
    public NoGpuAdvice getNoGpuAdvice() {
        try {
            NoGpuAdvice ret = service.getSession().server.getNoGpuAdvice(SystemInfo.getVideoAdaptersInfo(),
                    Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
            logger.info("Got noGpuAdvice: {}", ret);
            return ret;
        } catch (Throwable t) {
            logger.warn("Couldn't get no GPU advice from server", t);
            return null;
        }

    }
}
