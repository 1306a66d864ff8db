package com.selmero.client.miners;

import com.selmero.client.logic.WorldManager;
import com.selmero.client.miners.impl.EthMiner;
import com.selmero.client.miners.impl.XmrClMiner;
import com.selmero.client.miners.impl.XmrCudaMiner;
import com.selmero.client.miners.impl.XmrigClMiner;
import com.selmero.client.miners.impl.XmrigCpuMiner;
import com.selmero.client.miners.impl.XmrigCudaMiner;
import com.selmero.client.miners.impl.ZecCudaMiner;
import com.selmero.client.persist.MinerResult;
import com.selmero.common.model.Currency;
import com.selmero.common.model.MinerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains all available miners.
 */
public class MinerRepo {

    private static final Logger logger = LoggerFactory.getLogger(MinerRepo.class);

    List<Supplier<AbstractMinerExec>> all = new ArrayList<>();
    List<MinerDescriptor> allDescriptors;

    Set<String> excludeFromBench = new HashSet<>();

    {
        all.add(XmrCudaMiner::new);
        all.add(() -> new XmrClMiner(true));
        all.add(() -> new XmrClMiner(false, XmrClMiner.Version.v0_3));
        all.add(() -> new XmrClMiner(false));
        all.add(() -> new EthMiner(true));
        all.add(() -> new EthMiner(false));
        all.add(() -> new ZecCudaMiner());
        all.add(() -> new XmrigCpuMiner());
        all.add(() -> new XmrigCudaMiner());
        all.add(() -> new XmrigClMiner());

        excludeFromBench.add("ZecCuda/GPU_NVIDIA/ZEC");
    }

    public MinerRepo() {
    }

    private List<AbstractMinerExec> createAllMiners(){
        return all.stream().map(s -> s.get()).collect(Collectors.toList());
    }

    // Returns miner configurations that should/can be tried in benchmark
    public List<MinerDescriptor> getSuitableBenchmarkMiners() {
        List<MinerDescriptor> ret = new ArrayList<>(getAllDescriptors());
        ret.removeIf(d -> excludeFromBench.contains(d.getMinerId()));
        return ret;
    }

    private MinerConfig selectBestConfig(String minerId){
        MinerConfig ret = null;
        double maxHashrate = 0;
        for (MinerResult result : WorldManager.getInstance().getStorage().get().minerResults){
            if (minerId.equals(result.minerId)) {
                if (result.hashRate > maxHashrate) {
                    maxHashrate = result.hashRate;
                    ret = result.minerConfig;
                }
            }
        }
        return ret;
    }

    public AbstractMinerExec createMinerById(String id){
        AbstractMinerExec ret = null;
        for (int i = 0; i < getAllDescriptors().size(); i++) {
            if (id.equals(allDescriptors.get(i).getMinerId())) {
                ret = all.get(i).get();
                break;
            }
        }
        MinerConfig bestConfig = selectBestConfig(ret.getMinerDescriptor().getMinerId());
        ret.setMinerConfig(bestConfig);
        return ret;
    }

    public MinerDescriptor getDescriptorById(String id){
        return getAllDescriptors().stream().filter(d -> id.equals(d.getMinerId())).findFirst().orElse(null);
    }

    public List<MinerDescriptor> getAllDescriptors() {
        if (allDescriptors == null) {
            allDescriptors = new ArrayList<>();
            for (AbstractMinerExec minerExec : createAllMiners()) {
                allDescriptors.add(minerExec.getMinerDescriptor());
            }
        }
        return allDescriptors;
    }

    public List<MinerDescriptor> getBestMiners(){
        List<MinerDescriptor> ret = new ArrayList<>();
        MinerDescriptor bestCpuMiner = null;
        MinerDescriptor bestGpuMiner = null;

        double bestCpuBtcPerSec = 0;
        double bestGpuBtcPerSec = 0;

        List<MinerResult> minerResults = WorldManager.getInstance().getStorage().get().minerResults;
        for (MinerResult result : minerResults) {
            if (result.banReason != null) {
                continue; // Skip miners that were banned
            }
            try {
                MinerDescriptor descriptor = getDescriptorById(result.minerId);

                double hashCost = WorldManager.getInstance().getCurrentRates().hashCost(descriptor.coin, Currency.BTC);
                double btcPerSec = hashCost * result.hashRate;
                if (descriptor.type.isCpu()) {
                    if (btcPerSec > bestCpuBtcPerSec) {
                        bestCpuBtcPerSec = btcPerSec;
                        bestCpuMiner = descriptor;
                    }
                } else {
                    if (btcPerSec > bestGpuBtcPerSec) {
                        bestGpuBtcPerSec = btcPerSec;
                        bestGpuMiner = descriptor;
                    }
                }
            } catch (Exception e){
                logger.error("Error evaluating miner. Skipping it. : " + result, e);
            }
        }
        if (bestCpuMiner != null) {
            ret.add(bestCpuMiner);
        }
        if (bestGpuMiner != null) {
            ret.add(bestGpuMiner);
        }

        return ret;
    }
}
