package com.selmero.client.persist;

import com.selmero.client.config.Config;
import com.selmero.client.logic.MiningPlan;
import com.selmero.client.logic.PlanSchedule;
import com.selmero.client.logic.WorldManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageTest {
    /**
     * The file Storage reads and writes in the user dir.
     */
    private final File configFile = new File(Config.INST.getUserDir(), "config.json");

    // Storage's check of stored results starts the WorldManager: start it before these tests write their settings
    @BeforeAll
    static void startWorldManager() {
        WorldManager.getInstance();
    }

    @BeforeEach
    void removeConfig() {
        // Each test starts from defaults or from the file it writes itself, never from an earlier
        // test's save; delete just returns false when the file is absent.
        configFile.delete();
    }

    @Test
    void plansSurviveSaveAndLoad() {
        Storage storage = new Storage();
        storage.get().miningPlan = new PlanSchedule(0.5);
        storage.get().miningPlan.schedulePlans.put("22:00-23:00", new MiningPlan(new MiningPlan.Power(1.0, 0.0)));
        storage.save();

        // A new Storage reads the file again, so the checks see what was saved, not the object
        // held in memory.
        Root loaded = new Storage().get();
        assertFalse(loaded.miningPlan.isSmart());
        assertEquals(0.5, loaded.miningPlan.getSimplePower());
        assertEquals(0.0, loaded.miningPlan.schedulePlans.get("22:00-23:00").power.getGpu(0));
        // smartMiningPlan is never set here: these are its defaults, and they survive the save.
        assertTrue(loaded.smartMiningPlan.isSmart());
        assertEquals(300, loaded.smartMiningPlan.defaultPlan.smart.idleSeconds);
        assertEquals(0.9, loaded.smartMiningPlan.defaultPlan.smart.idlePower.getCpu());
    }

    @Test
    void oldVersionIsMigrated() throws Exception {
        // A version 3 file with old miner ids: loading renames them, keeps their hash rates and
        // raises the version.
        Files.write(configFile.toPath(), ("{\"version\":3,\"minerResults\":["
                + "{\"minerId\":\"xmr-stak-cpu/CPU_X64/XMR\",\"hashRate\":120},"
                + "{\"minerId\":\"xmr-stak-amd.3/GPU_AMD/XMR\",\"hashRate\":500}]}").getBytes(StandardCharsets.UTF_8));

        Root root = new Storage().get();
        assertEquals(Root.CurVersion, root.version);
        assertEquals("XmrCl/CPU_X64/XMR", root.minerResults.get(0).minerId);
        assertEquals("XmrCl.v3/GPU_AMD/XMR", root.minerResults.get(1).minerId);
        assertEquals(500, root.minerResults.get(1).hashRate);
    }

    @Test
    void unknownMinerResetsResults() throws Exception {
        // A result for a miner id that no longer exists leaves the list empty after loading.
        Files.write(configFile.toPath(), ("{\"version\":5,\"minerResults\":[{\"minerId\":\"Gone/CPU_X64/XMR\",\"hashRate\":1}]}")
                .getBytes(StandardCharsets.UTF_8));

        assertTrue(new Storage().get().minerResults.isEmpty());
    }
}
