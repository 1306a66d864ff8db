package com.selmero.client.miners;

import com.selmero.client.miners.impl.XmrClMiner;

import java.io.IOException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Benchmark {
    private static final Logger logger = LoggerFactory.getLogger(Benchmark.class);

    private static final int MAX_TOT_RATES = 6;
    private static final int MAX_BENCH_SECONDS = 3 * 60;

    AbstractMinerExec miner;
    public final DoubleProperty prepareProgress = new SimpleDoubleProperty(0);
    public final DoubleProperty progress = new SimpleDoubleProperty(0);
    public final IntegerProperty lastHashrate = new SimpleIntegerProperty(0);
    public final IntegerProperty maxHashrate = new SimpleIntegerProperty(0);

    int ratesCnt;
    CircularFifoQueue<Double> lastHashes = new CircularFifoQueue<>(3);
    private static final double ACCEPT_ERROR = 0.1;

    /**
     * Stable only once three samples exist and each lies within 10% of their mean; 100, 105 and 95
     * average 100 with largest deviation 0.05, so they pass. All-zero samples give NaN here, which
     * never passes.
     */
    private boolean isLastHashesFitError() {
        if (!lastHashes.isAtFullCapacity()) {
            return false;
        }
        double avrgRate = lastHashes.stream().mapToDouble(d -> d).average().orElse(0);
        double dev = lastHashes.stream().mapToDouble(d -> d)
                .map(d -> Math.abs(d - avrgRate) / avrgRate)
                .max()
                .orElse(1);
        return dev <= ACCEPT_ERROR;
    }

    public Benchmark(AbstractMinerExec miner) {
        this.miner = miner;
    }

    public void start() throws java.io.IOException {

        miner.setListener(new MinerListener() {
            @Override
            public void out(String s, boolean stdout) {
            }

            @Override
            public void prepareProgress(int prc) {
                prepareProgress.setValue(prc / 100d);
            }

            @Override
            public void submitHashrate(int gpu, double cnt) {
                // Only the total counts toward progress; per-GPU rates are ignored.
                if (gpu != AbstractMinerExec.TOTAL_HASHRATE) {
                    return;
                }

                ratesCnt++;
                lastHashrate.setValue((cnt));
                maxHashrate.setValue(Math.max(cnt, maxHashrate.get()));
                // The first hashrate or share means preparation is over.
                prepareProgress.set(1);

                // Six total-hashrate reports finish the run; three reports give progress 0.5.
                progress.setValue(Math.min(1, ratesCnt / (double) MAX_TOT_RATES));

                lastHashes.add(cnt);
                logger.debug("New hash #"+ ratesCnt +": "+ cnt +", max: "+ maxHashrate.get() +
                        ", last hashes: "+ lastHashes);

                if (isLastHashesFitError()) {
                    logger.debug("Ok, we got stable hashrate, wrapping up...");
                    progress.set(1d);
                }
            }

            @Override
            public void newShare(int accepted, int of, ShareStatus status) {
                prepareProgress.set(1);

                // Bad shares zero the best rate so this miner does not rank as usable, and they
                // end the run at once.
                if (status == ShareStatus.InvalidShare || status == ShareStatus.LowDifficulty) {
                    logger.info("Miner submits bad shares, exiting");
                    maxHashrate.setValue(0);
                    progress.set(1);
                }
            }

            @Override
            public void exited(int code) {
            }
        });
        // Recorded before the miner runs so stop() can interrupt the wait loop; calling stop()
        // before this point does nothing.
        runningThread = Thread.currentThread();
        miner.run();

        // Three minutes at most, or 30 seconds when the fast-bench property is set.
        long deadline = System.currentTimeMillis() + MAX_BENCH_SECONDS * 1000;
        if (System.getProperty("computta.fastBench") != null) {
            deadline = System.currentTimeMillis() + 30 * 1000;
        }

        // Stops on full progress, miner exit, deadline or interrupt, polling once per second.
        while (progress.get() < 1d && !miner.isExited() &&
                System.currentTimeMillis() < deadline && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.info("Benchmark interrupted: "+ e);
                break;
            }
        }

        logger.debug("Progress: "+ progress.get() +
                ", minerExited: "+ miner.isExited() +
                ", interrupted: "+ Thread.currentThread().isInterrupted());

        // The miner is killed only if still running.
        if (!miner.isExited()) {
            miner.kill();
        }
    }

    public void stop() {
        if (runningThread != null) {
            runningThread.interrupt();
        }
    }

    Thread runningThread;

    public static void main_(String[] args) throws Exception {
        AbstractMinerExec miner = new XmrClMiner(false);
        Benchmark bench = new Benchmark(miner);

        bench.prepareProgress.addListener(n -> System.err.println("prepareProgress: "+ n));
        bench.progress.addListener(n -> System.err.println("progress: "+ n));
        bench.lastHashrate.addListener(n -> System.err.println("lastHashrate: "+ n));
        bench.maxHashrate.addListener(n -> System.err.println("maxHashrate: "+ n));

        System.err.println("###########  Starting bench for "+ miner);
        new Thread(() -> {
            try {
                bench.start();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        Thread.sleep(5000);
        System.out.println("##### Stopping");
        bench.stop();

        Thread.sleep(50_000);
        System.err.println("###########  Bench complete for "+ miner);
    }
}
