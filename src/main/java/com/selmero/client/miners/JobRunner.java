package com.selmero.client.miners;

import com.selmero.client.logic.MiningPlan;
import com.selmero.client.logic.WorldManager;
import com.selmero.common.model.Currency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs all different miners for a single job.
 *
 * Assumes there is only one miner of each type (CPU and GPU).
 */
public class JobRunner {

    private static final Logger logger = LoggerFactory.getLogger(JobRunner.class);

    /**
     * Each factor is the live hashrate divided by the benchmarked hashrate, so 900 live against
     * 1000 benchmarked gives 0.9. A benchmarked rate of 0 gives Infinity or NaN.
     */
    public final DoubleProperty cpuHashrateFactor = new SimpleDoubleProperty();
    public final DoubleProperty gpuHashrateFactor = new SimpleDoubleProperty();
    public final IntegerProperty cpuInvalidShares = new SimpleIntegerProperty();
    public final IntegerProperty gpuInvalidShares = new SimpleIntegerProperty();
    public final ObjectProperty<Map<MinerListener.ShareStatus, Integer>> cpuShares =
            new SimpleObjectProperty<>(new Hashtable<>());
    public final ObjectProperty<Map<MinerListener.ShareStatus, Integer>> gpuShares =
            new SimpleObjectProperty<>(new Hashtable<>());
    public final ObjectProperty<MinerRunner> cpuMiner = new SimpleObjectProperty<>();
    public final ObjectProperty<MinerRunner> gpuMiner = new SimpleObjectProperty<>();
    private ObservableObjectValue<MiningPlan.Power> powerProperty;

    List<MinerDescriptor> curBestMinerDescriptors;

    List<MinerRunner> runners = new ArrayList<>();
    boolean inited;
    boolean running;

    /**
     * A single thread runs revisitBestMiners 15 minutes after init, then every 15 minutes.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> revisitTask;

    List<String> gpuIds;
    int cnt;

    private List<MinerDescriptor> getBestMiners() {
        return WorldManager.getInstance().getMinerRepo().getBestMiners();
    }

    private void init() {
        curBestMinerDescriptors = getBestMiners();
        // Scheduled only once per JobRunner, even after reset and a later init.
        if (revisitTask == null) revisitTask = executorService.scheduleWithFixedDelay(() -> {
            try {
                revisitBestMiners();
            } catch (Exception e) {
                logger.error("Problem when revisiting miners", e);
            }
        }, 15, 15, TimeUnit.MINUTES);

        logger.info("Initializing runner for miners: " + curBestMinerDescriptors);
        for (int i = 0; i < curBestMinerDescriptors.size(); i++) {
            changeMiner(i, curBestMinerDescriptors.get(i));
        }

        if (powerProperty != null) {
            // Applies the current power plan to the freshly created runners.
            setMinersPower(runners, powerProperty.get());
        }
        inited = true;
    }

    /**
     * Called from init and from the revisit thread. An index past the end appends, so with size 1
     * an idx of 3 lands at 1.
     */
    private synchronized void changeMiner(int idx, MinerDescriptor minerDescriptor) {
        if (runners.size() <= idx) {
            idx = runners.size();
            runners.add(null);
        }
        MinerRunner oldRunner = runners.get(idx);

        logger.info("Changing miner at " + idx + " from " + (oldRunner == null ? null : oldRunner.descriptor) + " to " +
                minerDescriptor);

        if (oldRunner != null) {
            logger.info("Stopping old runner: " + oldRunner);
            oldRunner.stop();

            // Every non-CPU type counts as GPU here and below.
            if (oldRunner.descriptor.type.isCpu()) {
                cpuHashrateFactor.unbind();
            } else {
                gpuHashrateFactor.unbind();
            }
        }

        logger.info("Creating new runner...");
        MinerRunner newRunner = new MinerRunner(minerDescriptor);
        runners.set(idx, newRunner);


        if (newRunner.descriptor.type.isCpu()) {
            cpuHashrateFactor.bind(Bindings.divide(newRunner.hashrate, (double) newRunner.getBenchmarkedHashrate()));
            newRunner.invalidShares.addListener((observable, oldValue, newValue) -> {
                // Adds one per change of invalidShares, not the difference between the old and new
                // values.
                cpuInvalidShares.set(cpuInvalidShares.get() + 1);
            });
            newRunner.setListener(new MinerListener() {
                @Override
                public void newShare(int accepted, int of, ShareStatus status) {
                    cpuShares.get().compute(status, (stat, num) -> num == null ? 1 : num+ 1);
                    // The copy gives the property a new reference, since an ObjectProperty
                    // notifies listeners only when the reference changes.
                    cpuShares.set(new HashMap<>(cpuShares.get()));
                }
            });
            cpuMiner.setValue(newRunner);
        } else {
            gpuHashrateFactor.bind(Bindings.divide(newRunner.hashrate, (double) newRunner.getBenchmarkedHashrate()));
            newRunner.invalidShares.addListener((observable, oldValue, newValue) -> {
                gpuInvalidShares.set(gpuInvalidShares.get() + 1);
            });
            newRunner.setListener(new MinerListener() {
                @Override
                public void newShare(int accepted, int of, ShareStatus status) {
                    gpuShares.get().compute(status, (stat, num) -> num == null ? 1 : num + 1);
                    gpuShares.set(new HashMap<>(gpuShares.get()));
                }
            });
            gpuMiner.setValue(newRunner);
        }
        // When not running, the new runner waits for startMining to start it.
        if (running) {
            logger.info("JobRunner is running so starting the new miner...");
            newRunner.start();
            logger.info("New miner started");
        } else {
            logger.info("JobRunner is not running so leave new miner unstarted");
        }
    }

    /**
     * Miners are compared by position. A changed count is only logged and the current miners are
     * kept. Power is reapplied to all runners when any miner changed.
     */
    public void revisitBestMiners() {
        logger.info("Revisiting miners...");
        List<MinerDescriptor> newBestMiners = getBestMiners();

        boolean someMinersChanged = false;
        if (newBestMiners.size() != curBestMinerDescriptors.size()) {
            logger.error("Unexpected: the number of miners changed: was " + curBestMinerDescriptors + ", new: " + newBestMiners);
        } else {
            for (int i = 0; i < newBestMiners.size(); i++) {
                if (!newBestMiners.get(i).equals(curBestMinerDescriptors.get(i))) {
                    logger.info("Best miner changed at " + i + " from " + curBestMinerDescriptors.get(i) + " to " +
                            newBestMiners.get(i));
                    changeMiner(i, newBestMiners.get(i));
                    someMinersChanged = true;
                }
            }
        }
        if (someMinersChanged) {
            curBestMinerDescriptors = newBestMiners;
        }
        if (someMinersChanged && powerProperty != null) {
            setMinersPower(runners, powerProperty.get());
        }
        logger.info("Revisiting miners done.");
    }

    /**
     * Runners are dropped without being stopped, and the revisit task keeps running. The next
     * startMining re-inits from the current best miners.
     */
    public void reset() {
        cpuHashrateFactor.unbind();
        gpuHashrateFactor.unbind();

        cpuMiner.set(null);
        gpuMiner.set(null);

        runners.clear();
        inited = false;
    }

    public void startMining() {
        if (!inited) {
            init();
        }
        logger.info("Starting minerRunners: " + runners);
        running = true;
        runners.forEach(MinerRunner::start);
    }

    public void stopMining() {
        logger.info("Stopping minerRunners...");
        running = false;
        runners.forEach(MinerRunner::stop);
    }

    public void setPower(ObservableObjectValue<MiningPlan.Power> powerProperty) {
        this.powerProperty = powerProperty;
        // Each call adds another listener. A non-null current value is applied at once.
        powerProperty.addListener(this::powerChanged);

        if (powerProperty.get() != null) {
            powerChanged(powerProperty, null, powerProperty.get());
        }
    }

    private void powerChanged(ObservableValue observable, MiningPlan.Power oldPower, MiningPlan.Power newPower) {
        setMinersPower(runners, newPower);
    }

    private void setMinersPower(List<MinerRunner> miners, MiningPlan.Power powerPlan) {
        Map<MinerRunner, Double> powers = new IdentityHashMap<>();

        for (MinerRunner miner : miners) {
            // Every non-CPU runner gets the power of the first GPU. IdentityHashMap keys runners
            // by reference.
            powers.put(miner, miner.descriptor.type.isCpu() ? powerPlan.getCpu() : powerPlan.getGpu(0));
        }

        setMinerPowers(powers);
    }

    private void setMinerPowers(Map<MinerRunner, Double> powers) {
        // Limit CPU power while an XMR or ZEC miner runs on an NVIDIA GPU
        double maxCpuPower = 1.0;
        if (powers.entrySet().stream().
                filter(e -> (e.getKey().descriptor.coin == Currency.XMR || e.getKey().descriptor.coin == Currency.XMRv8) &&
                        e.getKey().descriptor.type == AbstractMinerExec.MinerType.GPU_NVIDIA && e.getValue() > 0).count() > 0) {
            maxCpuPower = 0.9;
        }
        if (powers.entrySet().stream().
                filter(e -> e.getKey().descriptor.coin == Currency.ZEC &&
                        e.getKey().descriptor.type == AbstractMinerExec.MinerType.GPU_NVIDIA && e.getValue() > 0).count() > 0) {
            maxCpuPower = 0.9;
        }

        // CPU power is capped at 0.9 when such a GPU miner has positive power, so a plan of 1.0
        // becomes 0.9 while 0.5 stays 0.5.
        for (Map.Entry<MinerRunner, Double> entry : powers.entrySet()) {
            double power = entry.getValue();
            if (entry.getKey().descriptor.type.isCpu()) {
                power = Math.min(power, maxCpuPower);
            }
            entry.getKey().setPower(power);
        }
    }

    public ObjectProperty<MinerRunner> cpuMinerProperty() {
        return cpuMiner;
    }

    public ObjectProperty<MinerRunner> gpuMinerProperty() {
        return gpuMiner;
    }

    public static void main_(String[] args) throws Exception {
        SimpleObjectProperty<Object> property = new SimpleObjectProperty<>();
        property.addListener(o -> {
            System.out.println("Changed");
        });
        property.setValue(new Object());
    }
}
