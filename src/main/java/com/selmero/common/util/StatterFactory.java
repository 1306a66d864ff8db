/*
 * Creates counters that keep a bounded history for differences, rates and percentiles. Counters
 * made with time set are held weakly, and the factory's timer copies each one's running total into
 * its history every timeHistoryPeriod. With the defaults that is 360 snapshots 10 s apart, one
 * hour. Other counters record each added amount instead, up to 5000 of them. History is guarded by
 * each counter's own monitor, which rolloverHistory takes while already holding the factory's
 * lock.
 */
package com.selmero.common.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatterFactory {

    public static StatterFactory INST = new StatterFactory();

    public class IntStatter implements Statter {
        /**
         * The running total is updated without locking; only history access takes the counter's
         * monitor, since the ring is not thread-safe.
         */
        public final AtomicLong val = new AtomicLong();
        final CircularFifoQueue<Long> history;
        private final String name;
        boolean addHistoryAll;

        public IntStatter(String name, int historyCount) {
            this.name = name;
            history = new CircularFifoQueue<>(historyCount);
        }

        public void setAddHistoryAll(boolean addHistoryAll) {
            this.addHistoryAll = addHistoryAll;
        }

        public long get() {
            return val.get();
        }

        @Override
        public void add(long i) {
            val.addAndGet(i);
            // create sets this for the non-time mode, so those counters store each amount rather
            // than periodic totals.
            if (addHistoryAll) {
                synchronized (this) {
                    history.add(i);
                }
            }
        }

        @Override
        public String getName() {
            return name;
        }

        public synchronized long getDiff(long period) {
            if (history.isEmpty()) return 0;
            // Period 60000 with 10000 ms snapshots and 360 entries gives index 354, the growth
            // since the sixth-newest snapshot. Period 0 clamps to the newest snapshot.
            int idx = history.size() - (int) (period / timeHistoryPeriod);
            idx = idx < 0 ? 0 : Math.min(idx, history.size() - 1);
            return val.get() - history.get(idx);
        }

        /**
         * E.g. we a recording the 'success operation' event counter, then the method might return the value
         * indicating the number of successful operations per last 'forPeriod' time normalized to the per 'perPeriod' time
         */
        public synchronized double getDiffPer(long forPeriod, long perPeriod) {
            int historySize = history.size();
            // Two snapshots are needed for one interval; only stored snapshots are used here, not
            // the current total.
            if (historySize < 2) return 0.0;

            // With 360 entries, forPeriod 60000 and 10000 ms snapshots, idx is 353. The clamp to
            // size-2 keeps at least one interval, so histPeriod is never zero.
            int idx = historySize - (int) (forPeriod / timeHistoryPeriod) - 1;
            idx = idx < 0 ? 0 : Math.min(idx, historySize - 2);
            double diff = history.get(historySize - 1) - history.get(idx);

            int periods = historySize - idx - 1;
            long histPeriod = periods * timeHistoryPeriod;
            // Six intervals give histPeriod 60000, and perPeriod 1000 then yields the change per
            // second.
            return  diff * perPeriod / histPeriod;
        }

        public synchronized long getPercentile(int percent) {
            if (history.isEmpty()) return 0;
            ArrayList<Long> sorted = new ArrayList<>(history);
            Collections.sort(sorted);
            // Lower nearest rank: 5000 samples at 99 percent give index 4949. Percent must stay
            // within 0..100, or the index leaves the list.
            int idx = (int) ((sorted.size() - 1) * percent / 100);
            return sorted.get(idx);
        }
    }

    public static StatterFactory instance() {
        return INST;
    }

    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    List<Reference<IntStatter>> timeStatters = new ArrayList<>();
    int timeHistoryCount;
    long timeHistoryPeriod;
    int statHistoryCount = 5000;

    public StatterFactory() {
        this(60 * 6, 10 * 1000);
    }

    public StatterFactory(int historyCount, long historyPeriod) {
        timeHistoryCount = historyCount;
        timeHistoryPeriod = historyPeriod;
        // The first snapshot comes one period after construction; until then, time counters report
        // zero for differences and rates.
        executor.scheduleAtFixedRate(this::rolloverHistory, historyPeriod, historyPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the factory's timer. Entries whose counter was collected are dropped, so a counter
     * stops being sampled once nothing else holds it.
     */
    synchronized void rolloverHistory() {
        for (Iterator<Reference<IntStatter>> it = timeStatters.iterator(); it.hasNext(); ) {
            Reference<IntStatter> ref = it.next();
            IntStatter statter = ref.get();
            if (statter == null) {
                it.remove();
            } else {
                synchronized (statter) {
                    statter.history.add(statter.val.get());
                }
            }
        }
    }

    public Statter createStat() {
        return create("-", false);
    }

    public Statter createTiming() {
        return create("-", true);
    }

    /**
     * Synchronized because timeStatters is shared with rolloverHistory on the timer thread.
     */
    public synchronized Statter create(String name, boolean time) {
        if (time) {
            IntStatter statter = new IntStatter(name, timeHistoryCount);
            timeStatters.add(new WeakReference<>(statter));
            return statter;
        } else {
            IntStatter statter = new IntStatter(name, statHistoryCount);
            statter.setAddHistoryAll(true);
            return statter;
        }
    }

    static Logger logger = LoggerFactory.getLogger("aaa");
    public static void main(String[] args) throws Exception {
        CircularFifoQueue<Object> queue = new CircularFifoQueue<>(1000);
        queue.add(111);
        new Thread(() -> {
            try {
                while (true)
                {
                    queue.add(111);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
            while (true) try {
                {
                    ArrayList<Object> o1 = new ArrayList<>(queue);
                }
            } catch (Exception e) {
                System.out.println(e);
            }
    }
}
