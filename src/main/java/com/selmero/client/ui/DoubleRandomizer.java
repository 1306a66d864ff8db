/*
 * Follows a source double property by adding the gap in many small random steps spread over a time
 * window. On each source change the pending steps are cancelled, and disperseValue splits the gap
 * between the source and the current value into increments with random delays. Each increment is
 * scheduled on a shared single-thread scheduler to add its share.
 */
package com.selmero.client.ui;

import com.selmero.common.util.AsyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableDoubleValue;

import org.apache.commons.lang3.tuple.Pair;

public class DoubleRandomizer extends SimpleDoubleProperty {

    private static ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1, AsyncUtils.threadFactory("DoubleRandomizer"));

    final ObservableDoubleValue src;
    double minIncrement;
    double maxIncrement;
    int maxNum = 10_000;
    int targetTimeFrame;

    transient Random rnd = new Random();
    transient List<ScheduledFuture<?>> curIncTasks = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        SimpleDoubleProperty p = new SimpleDoubleProperty();
        DoubleRandomizer p1 = new DoubleRandomizer(p, 1, 10, 3000);

        p1.addListener(((observable, oldValue, newValue) -> {
            System.out.printf("+%.1f\t%.1f\n", newValue.doubleValue() - oldValue.doubleValue(), newValue.doubleValue());
        }));

        for (int i = 0; i < 10; i++) {
            System.out.println("### " + p.get() + " -> " + (p.get() + 100));
            p.set(p.get() + 100);
            Thread.sleep(1000);
        }


    }

    public DoubleRandomizer(ObservableDoubleValue src, double minIncrement, double maxIncrement, int targetTimeFrame) {
        super(src.get());
        this.src = src;
        this.minIncrement = minIncrement;
        this.maxIncrement = maxIncrement;
        this.targetTimeFrame = targetTimeFrame;
        src.addListener((observable, oldValue, newValue) -> srcValueChanged(oldValue.doubleValue(), newValue.doubleValue()));
    }

    synchronized private void srcValueChanged(double o, double n) {
        for (ScheduledFuture<?> task : curIncTasks) {
            task.cancel(false);
        }
        curIncTasks.clear();

        // Only increases are spread: if the source fell below the current value, the list is empty
        // and the value stays where the cancelled steps left it.
        List<Pair<Long, Double>> incs = disperseValue(n - get(), targetTimeFrame, minIncrement, maxIncrement, maxNum, rnd);

        for (Pair<Long, Double> inc : incs) {
            curIncTasks.add(scheduler.schedule(() -> set(get() + inc.getRight()), inc.getLeft(), TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Each step has a random size between minInc and maxInc, cut to what remains, so the steps sum
     * to neededIncrement. Delays are drawn uniformly below timeFrame, which must be positive, and
     * are not sorted.
     */
    public static List<Pair<Long, Double>> disperseValue(double neededIncrement, long timeFrame, double minInc, double maxInc, int maxNum, Random rnd) {
        double origVal = neededIncrement;
        List<Pair<Long, Double>> ret = new ArrayList<>();
        while(neededIncrement > 0) {
            double inc = Math.min(neededIncrement, minInc + rnd.nextDouble() * (maxInc - minInc));
            long delay = rnd.nextInt((int) timeFrame);
            if (ret.size() >= maxNum) {
                // too many items, fallback to only adding bigger items, proportional to scale up ratio
                double coef = origVal / (origVal - neededIncrement);
                ret.replaceAll(p -> Pair.of(p.getLeft(), p.getRight() * coef));
                break;
            }
            ret.add(Pair.of(delay, inc));
            neededIncrement -= inc;
        }
        return ret;
    }
}
