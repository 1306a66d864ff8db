package com.selmero.client.miners;

import com.selmero.client.logic.WorldManager;
import com.selmero.client.persist.MinerResult;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinerRunner {
    private static final Logger logger = LoggerFactory.getLogger(MinerRunner.class);
    private static final long NO_SHARES_TIMEOUT = 360000;
    private static final long NO_HASHRATE_TIMEOUT = 180000;
    private static final int WATCH_LAST_N_SHARES = 20;
    private static final int RESTART_LAST_N_SHARES_BAD = 10;

    private static final ScheduledExecutorService Watchdog = Executors.newSingleThreadScheduledExecutor();

    public final BooleanProperty running = new SimpleBooleanProperty();
    public final BooleanProperty starting = new SimpleBooleanProperty();
    public final LongProperty hashrate = new SimpleLongProperty();
    public final IntegerProperty invalidShares = new SimpleIntegerProperty(0);
    public final Map<MinerListener.ShareStatus, Integer> shares = new Hashtable<>();

    public final MinerDescriptor descriptor;
    double power;
    AbstractMinerExec miner;
    /**
     * a flag that determines, if the process aborted due to errors or because of stop
     */
    boolean dueToStop;
    private long maxHashrate;
    Map<Integer, Long> ratesPerCore = new HashMap<>();
    boolean started;
    private MinerListener listener = new MinerListener();
    private ScheduledFuture<?> watchdogTask;
    private long lastShareTime;
    private long lastHashrateTime;
    // Watches last N shares to analyse. Restart miner if failureRate > 0.5
    CircularFifoQueue<MinerListener.ShareStatus> lastShares = new CircularFifoQueue<>(WATCH_LAST_N_SHARES);
    private volatile boolean restartInProgress;

    public MinerRunner(MinerDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void start() {
        startImpl();
    }

    public void setListener(MinerListener listener) {
        this.listener = listener;
    }

    public long getBenchmarkedHashrate() {
        if (maxHashrate == 0)
            maxHashrate = WorldManager.getInstance().getStorage().get().minerResults
                    .stream().filter(r -> r.minerId.equals(descriptor.getMinerId())).findFirst().get().hashRate;
        return maxHashrate;
    }

    private void startImpl() {
        started = true;
        if(power <= 0)
            return;
        logger.info("Starting miner "+this);
        URI serviceServer = WorldManager.getInstance().getService().currentProxy.get();
        if (serviceServer != null && WorldManager.getInstance().getService().handshakeComplete.get()) {
            if (miner != null && miner.isRunning()) {
                logger.warn("Trying to start miner process while previous is still running. Killing it: " + miner);
                miner.kill();
            }
            miner = WorldManager.getInstance().getMinerRepo().createMinerById(descriptor.getMinerId());
            miner.setServiceServer(serviceServer.getHost(), serviceServer.getPort());
            miner.setLogin(WorldManager.getInstance().getUser(), WorldManager.getInstance().getSessionId() + "/" +
                    (descriptor.type.isCpu() ? "1" : "2"));
            miner.setPowerPercents((int) (power * 100));
            miner.setListener(new MinerListener() {

                @Override
                public void submitHashrate(int gpuNum, double hashesPerSec) {
                    starting.set(false);
                    ratesPerCore.put(gpuNum, (long) hashesPerSec);
                    long totHashrate = ratesPerCore.entrySet().stream().filter(e -> e.getKey() >= 0).mapToLong(Map.Entry::getValue).sum();
                    hashrate.set(totHashrate);
                    lastHashrateTime = System.currentTimeMillis();
                    listener.submitHashrate(gpuNum, hashesPerSec);
                    if (gpuNum < 0)
                        logger.debug("minerHashRate: {} : {}", descriptor.getMinerId(), hashesPerSec);
                }

                @Override
                public void newShare(int accepted, int of, ShareStatus status) {
                    starting.set(false);
                    if (status == ShareStatus.InvalidShare) {
                        invalidShares.set(invalidShares.get() + 1);
                    }
                    shares.compute(status, (stat, num) -> num == null ? 1 : num+1);
                    lastShareTime = System.currentTimeMillis();
                    listener.newShare(accepted, of, status);
                    lastShares.add(status);
                    long badShares = lastShares.stream().filter(s -> s != ShareStatus.OK).count();
                    if (lastShares.isAtFullCapacity() && badShares > RESTART_LAST_N_SHARES_BAD) {
                        logger.warn("Restarting miner due to high bad shares rate: " + lastShares);
                        lastShares.clear();
                        new Thread(MinerRunner.this::restart).start();
                    }
                }

                @Override
                public void exited(int code) {
                    starting.set(false);
                    hashrate.set(0);
                    ratesPerCore.clear();
                    running.setValue(false);
                    if (!dueToStop) {
                        abruptlyExited(code);
                    }
                    dueToStop = false;
                    listener.exited(code);
                }
            });
            try {
                logger.info("Starting miner " + descriptor + " with power " + power);
                miner.run();
                starting.set(true);
                running.set(true);
                if (watchdogTask != null) {
                    logger.info("Cancelling previous watchdog task");
                    watchdogTask.cancel(false);
                }
                logger.info("Scheduling watchdog task");
                watchdogTask = Watchdog.scheduleWithFixedDelay(
                    this::watchdog, 10, 10, TimeUnit.SECONDS);
                lastShareTime = System.currentTimeMillis();
                lastHashrateTime = System.currentTimeMillis();
                logger.info("StartImpl complete");
            } catch (IOException e) {
                starting.set(false);
                running.set(false);
                logger.error("Error starting miner " + this, e);
            }
        } else {
            throw new RuntimeException("Can't create miner until connected");
        }
    }

    private void watchdog() {
        try {
            if (System.currentTimeMillis() - lastShareTime > NO_SHARES_TIMEOUT) {
                logger.warn("No new shares during NO_SHARES_TIMEOUT. Restarting miner...");
                restart();
            }
            if (System.currentTimeMillis() - lastHashrateTime > NO_HASHRATE_TIMEOUT) {
                logger.warn("No hashrates submitted during NO_HASHRATE_TIMEOUT. Restarting miner...");
                restart();
            }
        } catch (Throwable t) {
            logger.error("Watchdog error", t);
        }
    }

    private void abruptlyExited(int code) {
        logger.warn("Miner " + descriptor + " abruptly exited with code " + code);
    }

    public void stop() {
        synchronized (this) {
            dueToStop = true;
            if (watchdogTask != null)
                watchdogTask.cancel(false);
            started = false;
        }
        if (miner != null)
            miner.kill();
        logger.info("Miner "+descriptor+" stopped");
    }

    private void restart() {
        synchronized (this) {
            if (restartInProgress) {
                logger.info("Dropping duplicate restart request, restarting is in progress already");
                return;
            }
            restartInProgress = true;
        }
        try {
            stop();
            startImpl();
        } finally {
            restartInProgress = false;
        }
    }

    synchronized public void setPower(double power) {
        if (this.power != power) {
            logger.info("Miner " + descriptor + " set power to " + power);
            this.power = power;
            if (started) {
                // Restart
                new Thread(this::restart).start();
            }
        }
    }

    public boolean getStarting() {
        return starting.get();
    }

    public BooleanProperty startingProperty() {
        return starting;
    }

    public boolean getRunning() {
        return running.get();
    }

    public BooleanProperty runningProperty() {
        return running;
    }

    public long getHashrate() {
        return hashrate.get();
    }

    public LongProperty hashrateProperty() {
        return hashrate;
    }

    @Override
    public String toString() {
        return MinerRunner.class.getSimpleName() + "[" +
                descriptor + ", started: " + started + ", stopped: " + dueToStop + ", power: " + power + ']';
    }
}
