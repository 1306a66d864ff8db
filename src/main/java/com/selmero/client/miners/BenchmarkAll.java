package com.selmero.client.miners;

import com.selmero.client.logic.WorldManager;
import com.selmero.client.persist.MinerDesc;
import com.selmero.client.persist.MinerResult;
import com.selmero.client.persist.Root;
import com.selmero.client.util.SystemInfo;
import com.selmero.client.util.UtilsException;
import com.selmero.common.model.Currency;
import com.selmero.common.model.MinerConfig;
import com.selmero.common.net.Const;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Benchmarks each miner over its configs and keeps the best hashrate per descriptor. It publishes
 * progress and the best daily earnings as JavaFX properties, and stores results after a full run.
 */
public class BenchmarkAll {
    private static final Logger logger = LoggerFactory.getLogger(BenchmarkAll.class);

    public final DoubleProperty progress = new SimpleDoubleProperty(0d);
    public final DoubleProperty maxDayEarn = new SimpleDoubleProperty(0d);
    public final DoubleProperty maxDayEarnCpu = new SimpleDoubleProperty(0d);
    public final DoubleProperty maxDayEarnGpu = new SimpleDoubleProperty(0d);
    public final ObjectProperty<Pair<BenchStep, String>> progressState =
            new SimpleObjectProperty<> (Pair.of(BenchStep.Starting, ""));

    Benchmark curBench;

    public enum BenchErrorAction {
        SkipCurrentConfig, SkipCurrentMiner, RepeatCurrent, StopAll
    }

    public enum BenchStep {
        Starting, Started, Running, Stopped, Complete
    }

    boolean stopped;
    Function<Exception, BenchErrorAction> benchErrorHandler;
    /**
     * Without a handler, an abrupted benchmark is always retried and never skipped.
     */
    Function<String, BenchErrorAction> abruptedBenchHandler = s -> BenchErrorAction.RepeatCurrent;

    /**
     * Insertion order is kept, so results are stored in the order miners first reported a rate.
     */
    Map<MinerDescriptor, Pair<MinerConfig, Long>> rates = new LinkedHashMap<>();

    // miners to benchmark; null means all suitable ones, whose results then replace all stored results
    List<MinerDescriptor> miners;

    public BenchmarkAll() {
    }

    public BenchmarkAll(List<MinerDescriptor> miners) {
        this.miners = miners;
    }

    /**
     * Hash cost in BTC times multiplier times hashrate times 86400 seconds. For example, a cost of
     * 1e-12 with multiplier 1 and 1000 H/s gives 8.64e-5 BTC per day.
     */
    private double getDailyEarn(Currency coin, long hashRate) {
        double hashCost = WorldManager.getInstance().getCurrentRates().hashCost(coin, Currency.BTC);
        hashCost *= WorldManager.getInstance().getStorage().get().remoteClientConfig.benchmarkResultMultiplier;
        return hashCost * hashRate * 60 * 60 * 24;
    }

    /**
     * A lower rate is ignored, and an equal rate replaces the stored config. Maxima are recomputed
     * per CPU and per non-CPU type (including DISK), and the total is their sum.
     */
    private void updateHashRate(AbstractMinerExec miner, long hashrate) {
        logger.info("Updating rate for "+ miner +": "+ hashrate);
        long curRate = rates.getOrDefault(miner.getMinerDescriptor(), Pair.of(null, 0L)).getValue();
        if (hashrate < curRate) {
            return;
        }

        rates.put(miner.getMinerDescriptor(), Pair.of(miner.getMinerConfig(), hashrate));
        double cpuMaxDayEarn = 0;
        double gpuMaxDayEarn = 0;
        for (Map.Entry<MinerDescriptor, Pair<MinerConfig, Long>> entry: rates.entrySet()) {
            MinerDescriptor descr = entry.getKey();
            double dailyEarn = getDailyEarn(descr.coin, entry.getValue().getRight());
            if (descr.type.isCpu()) {
                cpuMaxDayEarn = Math.max(cpuMaxDayEarn, dailyEarn);
            } else {
                gpuMaxDayEarn = Math.max(gpuMaxDayEarn, dailyEarn);
            }
        }

        maxDayEarnCpu.set(cpuMaxDayEarn);
        maxDayEarnGpu.set(gpuMaxDayEarn);
        maxDayEarn.set(cpuMaxDayEarn + gpuMaxDayEarn);
        logger.info("Cur max daily earns: cpu = "+ maxDayEarnCpu.get() +
                    ", gpu = "+ maxDayEarnGpu.get());
    }

    /**
     * With miners null, all stored results are replaced. Otherwise only results whose miner id
     * produced a rate here are replaced, and the rest stay.
     */
    private void updateMinerResults() {
        Root root = WorldManager.getInstance().getStorage().get();
        if (miners == null) {
            root.minerResults.clear();
        } else {
            root.minerResults.removeIf(r -> rates.keySet().stream().anyMatch(d -> d.getMinerId().equals(r.minerId)));
        }
        for (Map.Entry<MinerDescriptor, Pair<MinerConfig, Long>> entry: rates.entrySet()) {
            root.minerResults.add(new MinerResult(
                    entry.getKey().getMinerId(), entry.getValue().getLeft(), entry.getValue().getRight()
            ));
        }
        root.benchVersion = Root.CurBenchmarkVersion;
        WorldManager.getInstance().getStorage().save();
    }

    public void setBenchErrorHandler(Function<Exception, BenchErrorAction> benchErrorHandler) {
        this.benchErrorHandler = benchErrorHandler;
    }

    public void setAbruptedBenchHandler(Function<String, BenchErrorAction> abruptedBenchHandler) {
        this.abruptedBenchHandler = abruptedBenchHandler;
    }

    /**
     * A miner is excluded when an entry with its id has allConfigs set, when both configs are
     * null, or when the configs are equal.
     */
    private boolean isMinerExcluded(MinerDescriptor minerDescriptor, MinerConfig minerConfig) {
        for (MinerDesc miner : WorldManager.getInstance().getStorage().get().benchExcludeMiners) {
            if (minerDescriptor.getMinerId().equals(miner.minerId)) {
                if (miner.allConfigs) {
                    return true;
                }
                if (miner.minerConfig == null && minerConfig == null) {
                    return true;
                }
                if (minerConfig != null && minerConfig.equals(miner.minerConfig)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs synchronously until every miner is done or stop is called. Each miner is worth 1/size
     * of progress, so 4 miners give 0.25 each.
     */
    public void start() {
        try {
            logger.info("GPUs found: " + SystemInfo.getGpuNames());
        } catch (UtilsException e) {
            logger.error("Unable to get GPUs", e);
        }

        List<MinerDescriptor> miners = this.miners != null ? this.miners : WorldManager.getInstance().getMinerRepo().getSuitableBenchmarkMiners();

        int cnt = 0;
        double oneMiner100Perc = 1d / miners.size();
        progressState.setValue(Pair.of(BenchStep.Started, ""));

        // A non-null value means an earlier run ended while benchmarking that miner id, since
        // every normal path clears it.
        MinerDesc abruptedBench = WorldManager.getInstance().getStorage().get().benchStarted;

        URI curProxy = WorldManager.getInstance().getService().getCurProxy();
        for (MinerDescriptor minerDesc: miners) {

            MinerConfig curConfig = null;

            progressState.setValue(Pair.of(BenchStep.Starting, minerDesc.toString()));

            boolean skip = false;
            if (abruptedBench != null && minerDesc.getMinerId().equals(abruptedBench.minerId)) {
                logger.warn("Abrupted benchmark is detected: "+ abruptedBench.minerId + ", asking user to skip now...");
                BenchErrorAction action = abruptedBenchHandler.apply(minerDesc.getMinerId());
                if (action == BenchErrorAction.SkipCurrentMiner) {
                    logger.info("User chosen to skip. Add this miner to excluded ");
                    // The miner stays excluded until a full run clears the exclusion list.
                    WorldManager.getInstance().getStorage().get().benchExcludeMiners.add(abruptedBench);
                    WorldManager.getInstance().getStorage().get().benchStarted = null;
                    WorldManager.getInstance().getStorage().save();
                    skip = true;
                }
                logger.info("User chosen to retry.");
            }

            // one pass per miner config, ends when the miner has no next config
            configLoop: for (;;) {
                if (skip) {
                    break;
                }
                AbstractMinerExec miner = WorldManager.getInstance().getMinerRepo()
                        .createMinerById(minerDesc.getMinerId());

                if (isMinerExcluded(minerDesc, curConfig)) {
                    logger.info("Miner excluded, skipping: " + minerDesc + ", " + curConfig);
                    break;
                }

                miner.setMinerConfig(curConfig);
                // Benchmarks use the proxy port plus BenchmarkPortsOffset, and setServiceServer
                // then adds the per-coin offset.
                miner.setServiceServer(curProxy.getHost(), curProxy.getPort() + Const.BenchmarkPortsOffset);
                miner.setLogin(WorldManager.getInstance().getUser(),
                        WorldManager.getInstance().getMinerPasswd());

                progressState.setValue(Pair.of(BenchStep.Running, miner.getMinerDescriptor().toString()));
                curBench = new Benchmark(miner);
                curBench.prepareProgress.addListener(
                        n -> System.err.println("prepareProgress: "+ n));
                // Overall progress is (finished miners + this bench's fraction) times the share.
                // With 2 of 4 miners done and this bench at 0.5, it gives 0.625.
                int finalCnt = cnt;
                curBench.progress.addListener(
                        n -> progress.set( (finalCnt + curBench.progress.get()) * oneMiner100Perc ));
                curBench.lastHashrate.addListener(n -> System.err.println("lastHashrate: "+ n));
                MinerConfig finalCurConfig = curConfig;

                // The listener holds this pass's miner, so the rate is stored with the config that
                // produced it.
                curBench.maxHashrate.addListener(n -> updateHashRate(miner, curBench.maxHashrate.get()));

                if (!stopped) {
                    logger.info("Starting bench for " + miner +" with config "+ curConfig);
                    boolean repeatAgain = false;
                    // Persisted before starting so a crash leaves a marker for the next start to
                    // detect. The finally block clears it after any outcome.
                    WorldManager.getInstance().getStorage().get().benchStarted =
                            new MinerDesc(miner.getMinerDescriptor().getMinerId());
                    WorldManager.getInstance().getStorage().save();
                    try {
                        curBench.start();
                    } catch (Exception e) {
                        logger.error("Exception happened during bench", e);
                        if (benchErrorHandler != null) {
                            logger.info("Requesting further action...");
                            BenchErrorAction action = benchErrorHandler.apply(e);
                            logger.info("Further action: "+ action);
                            // No handler, or a null action, behaves like SkipCurrentConfig and
                            // moves on to the next config. SkipCurrentMiner leaves the loop
                            // through finally.
                            if (action != null) switch (action) {
                                case StopAll:
                                    stopped = true;
                                    break;
                                case SkipCurrentConfig:
                                    break;
                                case SkipCurrentMiner:
                                    break configLoop;
                                case RepeatCurrent:
                                    repeatAgain = true;
                                    break;
                            }
                        }
                    } finally {
                        WorldManager.getInstance().getStorage().get().benchStarted = null;
                        WorldManager.getInstance().getStorage().save();
                    }

                    if (stopped) {
                        break;
                    }
                    logger.info("Bench complete for "+ miner +" with config "+ curConfig);
                    // Reruns the same curConfig on a fresh miner instance.
                    if (repeatAgain) {
                        continue;
                    }
                    // Asked of the miner holding curConfig, so the next config follows from the
                    // current one.
                    curConfig = miner.getNextBenchMinerConfig();
                    if (curConfig != null) {
                        continue;
                    }
                }
                // Reached when already stopped before starting, or when no next config remains.
                break;
            }
            if (stopped) {
                break;
            }
            // Counts miners finished or skipped, which drives overall progress.
            cnt++;
            progress.set(cnt * oneMiner100Perc);
        }
        progressState.setValue(Pair.of(stopped ? BenchStep.Stopped : BenchStep.Complete, ""));

        // Only a complete run clears exclusions and stores results. A stopped run keeps both as
        // they were.
        if (!stopped) {
            logger.info("Clear excludeMiners");
            WorldManager.getInstance().getStorage().get().benchExcludeMiners.clear();
            WorldManager.getInstance().getStorage().save();

            updateMinerResults();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Sets the flag the loop checks after each benchmark and halts the one running.
     */
    public void stop() {
        stopped = true;
        if (curBench != null) {
            curBench.stop();
        }
        // a stopped benchmark didn't end abruptly: a benchmark started before this one's thread ends must not ask
        WorldManager.getInstance().getStorage().save(r -> r.benchStarted = null);
        progressState.setValue(Pair.of(BenchStep.Stopped, ""));
    }
}
