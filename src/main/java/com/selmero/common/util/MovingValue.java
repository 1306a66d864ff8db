/*
 * Samples a value from the subclass's pollValue at a fixed period and keeps the newest timestamped
 * samples in a bounded ring. All instances share one scheduler thread, and each constructor
 * registers its own periodic task. getLastValues reads the ring under the same instance lock that
 * updateValue takes when adding.
 */
package com.selmero.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang3.tuple.Pair;

public abstract class MovingValue<V> {
    private static ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    private long valueTakePeriod;
    private CircularFifoQueue<Pair<Long, V>> queue;

    public MovingValue(long valueTakePeriod, long valueStoreFrame) {
        executorService.scheduleAtFixedRate(this::updateValue, valueTakePeriod, valueTakePeriod, TimeUnit.MILLISECONDS);

        // Capacity is frame over period, so 60000/1000 gives 60 samples; once the ring is full,
        // each add drops the oldest sample.
        queue = new CircularFifoQueue<>((int) (valueStoreFrame / valueTakePeriod));
        this.valueTakePeriod = valueTakePeriod;
    }

    private void updateValue() {
        try {
            // Polled outside the lock so a slow poll does not hold up readers. Any throwable goes
            // to error, so the executor does not cancel later runs.
            V v = pollValue();
            Pair<Long, V> vPair = Pair.of(System.currentTimeMillis(), v);
            synchronized (this) {
                queue.add(vPair);
            }
        } catch (Throwable t) {
            error(t);
        }
    }

    protected abstract V pollValue();

    public synchronized List<Pair<Long, V>> getLastValues(long time) {
        // Period 1000 and time 5500 give 5 samples. The count is capped at the ring size, and the
        // samples come back newest-last.
        int cnt = (int) (time / valueTakePeriod);
        cnt = cnt > queue.size() ? queue.size() : cnt;
        List<Pair<Long, V>> ret = new ArrayList<>();
        for(int i = queue.size() - cnt; i < queue.size(); i++) {
            ret.add(queue.get(i));
        }
        return ret;
    }

    protected void error(Throwable t) {
        t.printStackTrace();
    }
}
