/*
 * Animates a JavaFX double property toward a source property's value instead of jumping to it.
 * Each source change records the gap and the start time, then starts a fixed-rate task on a shared
 * single-thread scheduler. On every tick, updateSpeed finds the current tenth of the animation and
 * computes the step that reaches that stage's cumulative target by the stage's end; animationLoop
 * applies that step until the time runs out. Early stages carry more of the gap, so the count
 * slows near the end.
 */
package com.selmero.client.ui;

import com.selmero.common.util.AsyncUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableDoubleValue;

public class DoubleCounter extends SimpleDoubleProperty {

    private static ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1, AsyncUtils.threadFactory("DoubleCounter"));

    final ObservableDoubleValue src;
    final int fps;
    final int animationLength;
    final double[] stageTargets = new double[10];
    final int framesPerStage;
    ScheduledFuture<?> animTask;
    double curDiff;
    double curSpeed;
    long animStarted;
    boolean skipNextAnimation = false;


    public DoubleCounter(ObservableDoubleValue src, int animationLength, int fps) {
        super(src.get());
        this.src = src;
        this.fps = fps;
        this.animationLength = animationLength;
        src.addListener((observable, oldValue, newValue) -> srcValueChanged(oldValue.doubleValue(), newValue.doubleValue()));
        double tot = 0;
        // The weights (10 - i)^2 run 100, 81 … 1 and sum to 385, so stageTargets holds cumulative
        // fractions: about 0.26 after stage 0, about 0.47 after stage 1, and about 1 after stage
        // 9.
        for (int i = 0; i < 10; i++) {
            tot += getSpeed(i);
        }
        double sum = 0;
        for (int i = 0; i < 10; i++) {
            stageTargets[i] = sum += getSpeed(i) / tot;
        }

        long totFrames = animationLength * fps / 1000;
        framesPerStage = (int) (totFrames / 10);
    }

    public DoubleCounter withNoFirstAnimation() {
        skipNextAnimation = true;
        return this;
    }

    synchronized private void srcValueChanged(double oldVal, double newVal) {
        if (skipNextAnimation) {
            skipNextAnimation = false;
            set(newVal);
        }
        // After a skipped animation the value already equals newVal, so curDiff is 0 and the first
        // tick computes zero speed and stops the task.
        curDiff = newVal - get();
        animStarted = System.currentTimeMillis();
        startAnimation();
    }

    synchronized private void startAnimation() {
        if (animTask == null) {
            // The period is 1000 / fps ms, so fps must lie between 1 and 1000. A running task is
            // reused and picks up the new curDiff and start time.
            animTask = scheduler.scheduleAtFixedRate(this::animationLoop, 0, 1000 / fps, TimeUnit.MILLISECONDS);
        }
    }

    synchronized private void stopAnimation() {
        if (animTask != null) {
            animTask.cancel(true);
        }
        animTask = null;
    }

    protected double getSpeed(int stage) {
        return (10 - stage) * (10 - stage);
    }

    private void updateSpeed() {
        long dur = System.currentTimeMillis() - animStarted;
        if (dur >= animationLength) {
            curSpeed = 0;
        } else {
            int stage = (int) (dur * 10 / animationLength);
            double stageTarget = curDiff * stageTargets[stage];
            long stageFinish = (stage + 1) * (animationLength / 10);
            // The +1 keeps the divisor above zero on the stage's last frame.
            long stageFramesLeft = (stageFinish - dur) * fps / 1000 + 1;
            // src minus curDiff is the value when the change began, and adding the stage target
            // gives where this stage should end. For 1000 to 2000 over 5000 ms at 10 fps, at 0 ms
            // the target is about 1259.7 with 6 frames left, so each step is about 43.3.
            curSpeed = (src.get() - curDiff + stageTarget - get()) / stageFramesLeft;
        }
    }

    synchronized private void animationLoop() {
        try {
            updateSpeed();
            if (curSpeed == 0) {
                stopAnimation();
                if (get() < src.get())
                    set(src.get());
            } else {
                double newVal = get() + curSpeed;
                newVal = Math.min(newVal, src.get());
                set(newVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static int cnt = 0;
    public static void main(String[] args) throws Exception {
        SimpleDoubleProperty d = new SimpleDoubleProperty(1000);
        DoubleCounter dc = new DoubleCounter(d, 5000, 10);
        dc.addListener(((observable, oldValue, newValue) -> System.out.printf("%d: %.8f  %8f\n", cnt++, newValue.doubleValue(), dc.curSpeed)));
        d.set(2000);

        Thread.sleep(10_000);
        System.out.println(dc.animTask);

        while (true) {
            Thread.sleep(200);
        }
    }
}
