/*
 * Mirrors a source double property after a fixed delay. Each source change schedules its own set
 * on a shared single-thread scheduler, so a quick run of changes replays in order instead of being
 * merged. withNoDelayOnNext makes only the next change apply at once.
 */
package com.selmero.client.ui;

import com.selmero.common.util.AsyncUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableDoubleValue;

public class DoubleDelayer extends SimpleDoubleProperty {

    private static ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1, AsyncUtils.threadFactory("DoubleDelayer"));

    final ObservableDoubleValue src;
    boolean noDelayOnNext = false;

    /**
     * Demo: with a 1000 ms delay, setting 1 and then 2 after 300 ms prints 1 at about 1000 ms and
     * 2 at about 1300 ms.
     */
    public static void main_(String[] args) throws Exception {
        SimpleDoubleProperty p = new SimpleDoubleProperty();
        DoubleDelayer delayer = new DoubleDelayer(p, 1000);
        delayer.addListener(((observable, oldValue, newValue) -> System.out.println("Delay: " + newValue)));

        System.out.println("1");
        p.set(1);
        Thread.sleep(300);
        System.out.println("2");
        p.set(2);
        Thread.sleep(2000);
    }

    public DoubleDelayer(ObservableDoubleValue src, long delay) {
        super(src.get());
        this.src = src;
        src.addListener((observable, oldValue, newValue) -> {
            scheduler.schedule(() -> set(newValue.doubleValue()),
                    noDelayOnNext ? 0 : delay, TimeUnit.MILLISECONDS);
            noDelayOnNext = false;
        });
    }

    public DoubleDelayer withNoDelayOnNext() {
        noDelayOnNext = true;
        return this;
    }

}
