package com.selmero.client.miners;

import com.selmero.client.exetools.ExecProcess;
import com.selmero.client.logic.MiningPlan;
import com.selmero.client.logic.PlanSchedule;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.miners.impl.ConsoleMinerExec;
import com.selmero.client.net.ServiceTest;
import com.selmero.client.persist.MinerDesc;
import com.selmero.client.persist.MinerResult;
import com.selmero.client.persist.Root;
import com.selmero.common.model.Currency;
import com.selmero.common.model.MinerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.selmero.client.net.ServiceTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Benchmarks, the choice of miners and their runs, against the stand-in server and the stand-in miner programs
 */
class MiningTest {
    static WorldManager WM;
    static Root root;

    @BeforeAll
    static void connect() throws Throwable {
        ServiceTest.connect();
        WM = ServiceTest.WM;
        root = WM.getStorage().get();
        WM.getService().loginWithPlainPassword("user@example.com", "secret");
        root.userEmail = "user@example.com"; // as EmailScreen stores it: the miners log in to the pool with it
    }

    @AfterAll
    static void stop() throws Exception {
        ServiceTest.stop();
    }

    static MinerDescriptor miner(String id) {
        return WM.getMinerRepo().getDescriptorById(id);
    }

    static void setResults(MinerResult... results) {
        root.minerResults.clear();
        root.minerResults.addAll(Arrays.asList(results));
    }

    @Test
    void benchmarkMeasuresEverySuitableMiner() {
        setResults();
        root.benchVersion = null;
        BenchmarkAll bench = new BenchmarkAll();
        bench.start();

        assertEquals(1, bench.progress.get(), 1e-9);
        assertTrue(bench.maxDayEarn.get() > 0);
        for (MinerDescriptor d : WM.getMinerRepo().getSuitableBenchmarkMiners()) {
            assertTrue(root.minerResults.stream().anyMatch(r -> r.minerId.equals(d.getMinerId()) && r.hashRate > 0), d.getMinerId());
        }
        assertEquals(Root.CurBenchmarkVersion, root.benchVersion);
    }

    @Test
    void benchErrorAndAbruptedBenchAskWhatToDo() {
        MinerDescriptor xmrig = miner("XmrigCpu/CPU_X64/XMRv8");
        setResults();
        List<Exception> errors = new ArrayList<>();
        System.setProperty("computta.minersDir", "target/no-miners");
        try {
            BenchmarkAll bench = new BenchmarkAll(Arrays.asList(xmrig, miner("XmrigCuda/GPU_NVIDIA/XMRv8")));
            bench.setBenchErrorHandler(e -> {
                errors.add(e);
                return BenchmarkAll.BenchErrorAction.StopAll;
            });
            bench.start();
            assertTrue(bench.isStopped());
        } finally {
            System.clearProperty("computta.minersDir");
        }
        assertEquals(1, errors.size());
        assertInstanceOf(ExecProcess.ExecNotAccessibleException.class, errors.get(0));

        // the benchmark of the previous run never ended: the user skips that miner
        root.benchStarted = new MinerDesc(xmrig.getMinerId());
        List<String> asked = new ArrayList<>();
        BenchmarkAll bench = new BenchmarkAll(Collections.singletonList(xmrig));
        bench.setAbruptedBenchHandler(id -> {
            asked.add(id);
            return BenchmarkAll.BenchErrorAction.SkipCurrentMiner;
        });
        bench.start();
        assertEquals(Collections.singletonList(xmrig.getMinerId()), asked);
        assertNull(root.benchStarted);
        assertTrue(root.minerResults.isEmpty());
    }

    @Test
    void bestMinersEarnMostBtcPerSecondAndSkipBanned() {
        double xmr = WM.getCurrentRates().hashCost(Currency.XMR, Currency.BTC);
        double eth = WM.getCurrentRates().hashCost(Currency.ETH, Currency.BTC);
        double xmrV8 = WM.getCurrentRates().hashCost(Currency.XMRv8, Currency.BTC);
        MinerResult banned = new MinerResult("XmrigCuda/GPU_NVIDIA/XMRv8", null, 1_000_000);
        banned.banReason = "crashes";
        setResults(new MinerResult("XmrCl/CPU_X64/XMR", null, 1000),
                new MinerResult("XmrigCpu/CPU_X64/XMRv8", null, (long) (1100 * xmr / xmrV8)),
                new MinerResult("XmrCuda/GPU_NVIDIA/XMR", null, 1000),
                new MinerResult("Eth/GPU_NVIDIA/ETH", null, (long) (900 * xmr / eth)),
                banned);

        assertEquals(Arrays.asList(miner("XmrigCpu/CPU_X64/XMRv8"), miner("XmrCuda/GPU_NVIDIA/XMR")), WM.getMinerRepo().getBestMiners());
    }

    @Test
    void freshRepositoryCreatesMinerWithItsBestConfig() {
        MinerConfig best = new MinerConfig(4);
        setResults(new MinerResult("XmrigCpu/CPU_X64/XMRv8", new MinerConfig(2), 100), new MinerResult("XmrigCpu/CPU_X64/XMRv8", best, 200));
        AbstractMinerExec miner = new MinerRepo().createMinerById("XmrigCpu/CPU_X64/XMRv8");
        assertEquals(miner("XmrigCpu/CPU_X64/XMRv8"), miner.getMinerDescriptor());
        assertSame(best, miner.getMinerConfig());
    }

    @Test
    void cpuIsCappedWhileNvidiaMinesXmrOrZec() {
        // GPU miner, its power, the CPU power that follows from a plan of 100 %
        Object[][] cases = {{"XmrCuda/GPU_NVIDIA/XMR", 1.0, 0.9}, {"ZecCuda/GPU_NVIDIA/ZEC", 1.0, 0.9},
                {"Eth/GPU_NVIDIA/ETH", 1.0, 1.0}, {"XmrCuda/GPU_NVIDIA/XMR", 0.0, 1.0}};
        for (Object[] c : cases) {
            JobRunner jobs = new JobRunner();
            MinerRunner cpu = new MinerRunner(miner("XmrigCpu/CPU_X64/XMRv8"));
            jobs.runners.addAll(Arrays.asList(cpu, new MinerRunner(miner((String) c[0]))));
            jobs.setPower(new SimpleObjectProperty<>(new MiningPlan.Power(1, (double) c[1])));
            assertEquals((double) c[2], cpu.power, Arrays.toString(c));
        }
    }

    @Test
    void mostlyBadSharesRestartMiner() throws Exception {
        setResults(new MinerResult("XmrigCpu/CPU_X64/XMRv8", null, 1_000_000));
        MinerRunner runner = new MinerRunner(miner("XmrigCpu/CPU_X64/XMRv8"));
        runner.setPower(1);
        runner.start();
        try {
            AbstractMinerExec first = runner.miner;
            for (int i = 0; i < 20; i++) {
                first.listener.newShare(i, i + 1, i < 10 ? MinerListener.ShareStatus.OK : MinerListener.ShareStatus.InvalidShare);
            }
            assertEquals(20, runner.lastShares.size()); // half bad: kept running
            first.listener.newShare(10, 21, MinerListener.ShareStatus.LowDifficulty);
            await(() -> runner.miner != first && runner.miner.isRunning());
            assertTrue(!first.isRunning());
        } finally {
            runner.stop();
        }
    }

    @Test
    void planPowerRestartsMinersAndOffStopsThem() throws Exception {
        setResults(new MinerResult("XmrigCpu/CPU_X64/XMRv8", null, 1_000_000),
                new MinerResult("XmrigCuda/GPU_NVIDIA/XMRv8", null, 1_000_000));
        WM.setNewMiningPlan(new PlanSchedule(1.0));
        JobRunner jobRunner = WM.getJobRunner();
        jobRunner.reset();
        jobRunner.startMining();
        try {
            await(() -> jobRunner.cpuHashrateFactor.get() > 0 && jobRunner.gpuHashrateFactor.get() > 0);
            MinerRunner cpu = jobRunner.cpuMiner.get();
            AbstractMinerExec fullPowerMiner = cpu.miner;
            long fullRate = cpu.hashrate.get();

            WM.setNewMiningPlan(new PlanSchedule(0.5));
            await(() -> cpu.miner != fullPowerMiner && cpu.hashrate.get() > 0);
            assertEquals(0.5, cpu.power);
            assertTrue(cpu.hashrate.get() < fullRate * 0.8, cpu.hashrate.get() + " of " + fullRate);

            WM.setNewMiningPlan(new PlanSchedule(0));
            MinerRunner gpu = jobRunner.gpuMiner.get();
            await(() -> !cpu.miner.isRunning() && !gpu.miner.isRunning());
            assertEquals(0, cpu.hashrate.get());
        } finally {
            jobRunner.stopMining();
        }
    }

    @Test
    void backgroundXmrigBenchIsMergedIntoResults() throws Exception {
        setResults(new MinerResult("Eth/GPU_NVIDIA/ETH", null, 1000));
        WM.setNewMiningPlan(new PlanSchedule(0));
        // the bench that WorldManager.init scheduled waits for the Regular state, looking once a minute
        WM.state.set(WorldManager.State.Regular);
        try {
            for (int i = 0; i < 1500 && root.v8BenchCount != 100; i++) Thread.sleep(100);
            assertEquals(100, root.v8BenchCount);
            for (String id : Arrays.asList("Eth/GPU_NVIDIA/ETH", "XmrigCpu/CPU_X64/XMRv8", "XmrigCL/GPU_AMD/XMRv8", "XmrigCuda/GPU_NVIDIA/XMRv8")) {
                assertTrue(root.minerResults.stream().anyMatch(r -> r.minerId.equals(id) && r.hashRate > 0), id);
            }
            await(() -> WM.state.get() == WorldManager.State.Regular && WM.getJobRunner().cpuMiner.get() != null);
            assertSame(miner("XmrigCpu/CPU_X64/XMRv8"), WM.getJobRunner().cpuMiner.get().descriptor);
        } finally {
            WM.state.set(WorldManager.State.Initial);
        }
    }

    @Test
    void parsesRealMinerShapedLines() {
        List<String> seen = new ArrayList<>();
        MinerListener listener = new MinerListener() {
            @Override
            public void prepareProgress(int percents) {
                seen.add("prepare " + percents);
            }

            @Override
            public void newShare(int accepted, int of, ShareStatus status) {
                seen.add(status + " " + accepted + "/" + of);
            }

            @Override
            public void submitHashrate(int gpuNum, double hashesPerSec) {
                seen.add(gpuNum + " " + hashesPerSec);
            }
        };
        for (String line : Arrays.asList(
                "[2018-11-20 10:00:01] speed 10s/60s/15m 250.5 n/a n/a H/s max 260.0 H/s",
                "[2018-11-20 10:00:01] speed 10s/60s/15m n/a n/a n/a H/s max n/a H/s",
                "[2018-11-20 10:00:02] accepted (5/6) diff 5000 (40 ms)",
                "[2018-11-20 10:00:03] rejected (5/7) low difficulty share",
                "GPU 1: 512.3 H/s",
                "Totals (ALL):   1030.5 (na) (na) H/s",
                "GPU #0: 25.50 MH/s",
                "Generating DAG 40%",
                "[2018-11-20 10:00:00] use pool localhost:7001")) {
            ConsoleMinerExec.parseLine(line, listener);
        }
        assertEquals(Arrays.asList("-1 250.5", "OK 5/6", "LowDifficulty 5/7", "1 512.3", "-1 1030.5", "0 2.55E7", "prepare 40"), seen);
    }
}
