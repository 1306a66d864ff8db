package com.selmero.client.logic;

import com.selmero.client.util.IdleDetector;
import com.selmero.common.util.AsyncUtils;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.FXCollections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the plan schedule, the idle state, the battery and the excluded programs, and gives the power to mine at.
 */
public class PlanScheduler {
    private static final Logger logger = LoggerFactory.getLogger(PlanScheduler.class);
    private static final MiningPlan.Power NoPower = new MiningPlan.Power(0);
    /**
     * One static thread serves all instances. Each constructor adds its own one-second task to it.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(AsyncUtils.threadFactory("PlanScheduler"));

    private final ObjectProperty<MiningPlan.Power> power = new SimpleObjectProperty<>();
    private final ObjectProperty<MiningPlan> plan = new SimpleObjectProperty<>();
    private final BooleanProperty idle = new SimpleBooleanProperty();
    private final BooleanProperty batteryMode = new SimpleBooleanProperty();
    private final ReadOnlyListWrapper<String> runningNoIdlePrograms = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());

    public final ObservableObjectValue<MiningPlan.Power> currentPower = power;
    public final ObservableObjectValue<MiningPlan> currentPlan = plan;
    // excluded programs that run now: while any runs, the machine never counts as idle
    public final ReadOnlyListProperty<String> noIdleProgramsRunning = runningNoIdlePrograms.getReadOnlyProperty();

    private PlanSchedule schedule;
    private IdleDetector idleDetector;

    public PlanScheduler(PlanSchedule schedule) {
        // The first update runs synchronously, so currentPlan and currentPower are set before the
        // constructor returns.
        setPlan(schedule);
        executor.scheduleWithFixedDelay(this::update, 1, 1, TimeUnit.SECONDS);
    }

    public synchronized void setPlan(PlanSchedule schedule) {
        this.schedule = schedule;
        update();
    }

    public synchronized PlanSchedule getPlan() {
        return schedule;
    }

    public ReadOnlyBooleanProperty idleProperty() {
        return idle;
    }

    public ReadOnlyBooleanProperty batteryModeProperty() {
        return batteryMode;
    }

    /**
     * Runs every second on the executor and from setPlan; the lock orders the two. Everything is
     * caught because an exception from a fixed-delay task would cancel all later runs.
     */
    private synchronized void update() {
        try {
            MiningPlan newPlan = schedule.getPlanAt(System.currentTimeMillis());
            // Compared by identity. A new schedule object yields new plan objects, so setPlan
            // restarts the detector even when the content is equal.
            if (newPlan != plan.get()) {
                logger.info("Plan changes to {}", newPlan);
                // The old detector is cancelled before a new one is made, so at most one runs.
                if (idleDetector != null) {
                    idleDetector.cancel();
                    idleDetector = null;
                }
                if (newPlan.isSmart()) {
                    idleDetector = new IdleDetector(newPlan.smart.idleSeconds);
                }
                plan.set(newPlan);
            }
            List<String> running = getRunningNoIdlePrograms();
            // Compared by content. setAll runs only on a real change, so listeners don't see empty
            // change events every second.
            if (!running.equals(runningNoIdlePrograms)) {
                runningNoIdlePrograms.setAll(running);
            }
            // Idle needs a smart plan, the detector's idle flag and no excluded program running.
            idle.set(idleDetector != null && idleDetector.idle.get() && running.isEmpty());
            batteryMode.set(idleDetector != null && idleDetector.battery.get());

            // Battery beats idle, and NoPower stops both CPU and GPU. A non-smart plan ignores
            // idle and battery.
            MiningPlan.Power newPower = !newPlan.isSmart() ? newPlan.power
                    : batteryMode.get() ? NoPower
                    : idle.get() ? newPlan.smart.idlePower : newPlan.smart.nonIdlePower;
            // Compared by identity: the Power objects come from the plan, so a change shows up
            // only when a different one is picked.
            if (newPower != power.get()) {
                logger.info("Power changes to {}", newPower);
                power.set(newPower);
            }
        } catch (Throwable t) {
            logger.error("Plan update failed", t);
        }
    }

    // entries of WorldManager.noIdlePrograms (a program file or a folder) that a running process's exe path falls under
    private List<String> getRunningNoIdlePrograms() {
        WorldManager WM = WorldManager.getInstance();
        // A synchronized list must be locked by hand for the whole stream over it.
        synchronized (WM.noIdlePrograms) {
            // Path.startsWith compares whole name elements, so a folder entry covers programs
            // inside it but not a sibling whose name merely begins the same.
            return WM.noIdlePrograms.stream()
                    .filter(path -> WM.noIdleProcessTracker.processes.stream().anyMatch(p -> Paths.get(p.getExePath()).startsWith(Paths.get(path))))
                    .collect(Collectors.toList());
        }
    }
}
