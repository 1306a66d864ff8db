package com.selmero.client.ui;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableDoubleValue;

public class DoubleDelayer extends SimpleDoubleProperty
{
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    final ObservableDoubleValue src;

    public DoubleDelayer(ObservableDoubleValue src, long delayMilliseconds) {
        super(src.get());
        this.src = src;
        src.addListener((o, ov, nv) -> {
            scheduler.schedule(() -> set(nv.doubleValue()),
                noDelayOnNext ? 0 : delayMilliseconds, TimeUnit.MILLISECONDS);
            noDelayOnNext = false;
        });
    }

    boolean noDelayOnNext = false;

    public DoubleDelayer withNoDelayOnNext() {
        noDelayOnNext = true;
        return this;
    }

    public static void main_(String[] args) throws Exception {
        SimpleDoubleProperty p = new SimpleDoubleProperty();
        DoubleDelayer delayer = new DoubleDelayer(p, 1000);
        delayer.addListener((o, ov, nv) -> System.out.println("Delay: " + nv));
        System.out.println("1");
        p.set(1);
        Thread.sleep(300);
        System.out.println("2");
        p.set(2);
        Thread.sleep(2000);
    }
}
