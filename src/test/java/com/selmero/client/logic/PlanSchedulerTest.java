package com.selmero.client.logic;

import com.selmero.common.util.time.Day;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The power that the plan scheduler gives per plan, idle state and excluded programs, as WorldManager joins them
 */
class PlanSchedulerTest {
    static final WorldManager WM = WorldManager.getInstance();
    final MiningPlan.Smart smart = new MiningPlan.Smart(1, new MiningPlan.Power(0.9), new MiningPlan.Power(0.2));

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static void movePointer() throws Exception {
        Point p = MouseInfo.getPointerInfo().getLocation();
        new Robot().mouseMove(p.x % 100 + 1, p.y % 100 + 1);
    }

    @AfterEach
    void reset() {
        WM.noIdlePrograms.clear();
    }

    @Test
    void smartPlanGivesIdlePowerAfterIdleSecondsAndInUsePowerOnInput() throws Exception {
        WM.setNewMiningPlan(new PlanSchedule(new MiningPlan(smart)));
        PlanScheduler scheduler = WM.getPlanScheduler();
        await(() -> scheduler.currentPower.get() == smart.idlePower && WM.smartState.get() == WorldManager.SmartState.Full);

        movePointer();
        await(() -> scheduler.currentPower.get() == smart.nonIdlePower && WM.smartState.get() == WorldManager.SmartState.Light);
    }

    @Test
    void runningExcludedProgramKeepsMachineInUse() throws Exception {
        File dir = new File("target/excluded/bin").getCanonicalFile();
        dir.mkdirs();
        File program = new File(dir, "sleep-copy");
        Files.copy(new File("/bin/sleep").toPath(), program.toPath(), StandardCopyOption.REPLACE_EXISTING);
        program.setExecutable(true);
        WM.setNewMiningPlan(new PlanSchedule(new MiningPlan(smart)));
        PlanScheduler scheduler = WM.getPlanScheduler();

        Process process = new ProcessBuilder(program.getPath(), "60").start();
        try {
            // a folder or the program itself; not a file whose name it starts with, nor a folder's name prefix
            WM.noIdlePrograms.addAll(Arrays.asList(dir.getPath(), program.getPath(), new File(dir, "sleep").getPath(), dir.getPath().substring(0, dir.getPath().length() - 1)));
            await(() -> scheduler.noIdleProgramsRunning.size() == 2);
            assertEquals(Arrays.asList(dir.getPath(), program.getPath()), scheduler.noIdleProgramsRunning);
            Thread.sleep(2500);
            assertSame(smart.nonIdlePower, scheduler.currentPower.get());
        } finally {
            process.destroy();
        }
        await(() -> scheduler.noIdleProgramsRunning.isEmpty() && scheduler.currentPower.get() == smart.idlePower);
    }

    @Test
    void scheduledPlanOverridesDefaultInsideItsInterval() throws Exception {
        MiningPlan half = new MiningPlan(new MiningPlan.Power(0.5));
        PlanSchedule schedule = new PlanSchedule(1.0);
        schedule.schedulePlans.put("9:00-18:00", half);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        assertSame(half, schedule.getPlanAt(day.getTimeInMillis()));
        day.set(Calendar.HOUR_OF_DAY, 20);
        assertSame(schedule.defaultPlan, schedule.getPlanAt(day.getTimeInMillis()));

        // a minute either side of now, within today
        long now = System.currentTimeMillis(), midnight = new Day(now).getDate().getTime();
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");
        schedule.schedulePlans = Collections.singletonMap(time.format(new Date(Math.max(now - 60_000, midnight))) + "-"
                + time.format(new Date(Math.min(now + 60_000, midnight + 86_399_999))), half);
        WM.setNewMiningPlan(schedule);
        assertSame(half.power, WM.getPlanScheduler().currentPower.get());
    }
}
