package com.selmero.client.logic;

import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;
import com.selmero.common.util.AsyncUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * Spreads each status update of the server over the time until the next one: this worker's shares reach
 * the callback one by one, and the balance moves towards the new total with them.
 */
public class SharesScheduler implements Listener {
    private static final long DefaultInterval = 10_000;
    private static final long MaxInterval = 60_000;
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(AsyncUtils.threadFactory("SharesScheduler"));

    public final DoubleProperty interpolatedBalanceBtc = new SimpleDoubleProperty();

    private final Listener callback;
    private long lastStatusTime;
    private boolean hasBalance;

    public SharesScheduler(Listener callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void submitStatus(List<ClientWorkerDataUpdate> workers, List<ServiceClientIfc.MinedShare> thisWorkerUpdate,
                                          ServiceClientIfc.FriendsUpdate friendsUpdate, double totalBalance) {
        long now = System.currentTimeMillis();
        // The first update spreads over 10 s. Later ones use the time since the previous update,
        // capped at 60 s; e.g. updates 25 s apart spread over 25 s.
        long interval = lastStatusTime == 0 ? DefaultInterval : Math.min(now - lastStatusTime, MaxInterval);
        lastStatusTime = now;

        // The first update jumps straight to the total. Later ones start where the interpolation
        // stands now, which may be part-way through the previous update.
        double startBalance = hasBalance ? interpolatedBalanceBtc.get() : totalBalance;
        hasBalance = true;
        // One step per share. With no shares, one step still delivers the workers and the balance.
        int steps = Math.max(1, thisWorkerUpdate.size());
        // the other devices and the friends are reported once, with the first step
        List<ClientWorkerDataUpdate> workersLater = workers.stream().map(SharesScheduler::withoutEarnings).collect(Collectors.toList());
        // Only friendsOnline carries over to the later steps; all other fields keep their
        // defaults.
        ServiceClientIfc.FriendsUpdate friendsLater = new ServiceClientIfc.FriendsUpdate();
        friendsLater.friendsOnline = friendsUpdate.friendsOnline;

        for (int i = 0; i < steps; i++) {
            List<ServiceClientIfc.MinedShare> shares = thisWorkerUpdate.isEmpty() ? Collections.emptyList()
                    : Collections.singletonList(thisWorkerUpdate.get(i));
            // Linear, e.g. start 1.0, total 1.3 and 3 steps give 1.1, 1.2, 1.3.
            double balance = startBalance + (totalBalance - startBalance) * (i + 1) / steps;
            boolean first = i == 0;
            // Delays are interval * i / steps in integer ms; e.g. 10000 ms and 4 shares give 0,
            // 2500, 5000 and 7500.
            scheduler.schedule(() -> {
                interpolatedBalanceBtc.set(balance);
                callback.submitStatus(first ? workers : workersLater, shares, first ? friendsUpdate : friendsLater, balance);
            }, interval * i / steps, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Keeps only the identity fields. Earnings stay at their defaults, so the later steps don't
     * report the same earnings again.
     */
    private static ClientWorkerDataUpdate withoutEarnings(ClientWorkerDataUpdate worker) {
        ClientWorkerDataUpdate ret = new ClientWorkerDataUpdate();
        ret.machineId = worker.machineId;
        ret.computerName = worker.computerName;
        ret.ipAddress = worker.ipAddress;
        return ret;
    }
}
