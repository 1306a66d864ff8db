package com.selmero.client.miners;

import com.selmero.client.logic.WorldManager;
import com.selmero.client.miners.impl.EthMiner;
import com.selmero.client.miners.impl.XmrClMiner;
import com.selmero.client.miners.impl.XmrCudaMiner;
import com.selmero.client.miners.impl.ZecCudaMiner;
import com.selmero.client.persist.MinerResult;
import com.selmero.common.model.Currency;
import com.selmero.common.model.MinerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class MinerRepo {
    List<Supplier<AbstractMinerExec>> all = new ArrayList<>();
    List<MinerDescriptor> allDescriptors;

    public MinerRepo() {
        // Order is important: the first found is selected
        all.add(XmrCudaMiner::new);
        all.add(() -> new XmrClMiner(true));
        all.add(() -> new XmrClMiner(false, XmrClMiner.Version.v0_3));
        all.add(() -> new XmrClMiner(false));

        all.add(() -> new EthMiner(true));
        all.add(() -> new EthMiner(false));

        all.add(() -> new ZecCudaMiner());
    }

    private List<AbstractMinerExec> createAllMiners() {
        return all.stream().map(Supplier::get).collect(Collectors.toList());
    }

    public List<MinerDescriptor> getSuitableMiners() {
        return getAllDescriptors();
    }

    private MinerConfig selectBestConfig(String minerId) {
        MinerConfig ret = null;
        double maxHashrate = 0;
        for (MinerResult result : WorldManager.getInstance().getStorage().get().minerResults) {
            if (minerId.equals(result.minerId) && result.hashRate > maxHashrate) {
                maxHashrate = result.hashRate;
                ret = result.minerConfig;
            }
        }
        return ret;
    }

    /**
     * Creates miner, that is ready to start but not started yet
     */
    public AbstractMinerExec createMinerById(String id) {
        AbstractMinerExec ret = null;
        for (int i = 0; i < allDescriptors.size(); i++) {
            if (id.equals(allDescriptors.get(i).getMinerId())) {
                ret = all.get(i).get();
                break;
            }
        }
        MinerConfig bestConfig = selectBestConfig(ret.getMinerDescriptor().getMinerId());
        ret.setMinerConfig(bestConfig);
        return ret;
    }

    public MinerDescriptor getDescriptorById(String id) {
        return getAllDescriptors().stream().filter(d -> id.equals(d.getMinerId()))
                .findFirst().orElse(null);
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

    public List<MinerDescriptor> getBestMiners() {
        List<MinerDescriptor> ret = new ArrayList<>();
        MinerDescriptor bestCpuMiner = null, bestGpuMiner = null;
        double bestCpuBtcPerSec = 0, bestGpuBtcPerSec = 0;

        List<MinerResult> minerResults = WorldManager.getInstance().getStorage().get().minerResults;
        for (MinerResult result : minerResults) {
            if (result.banReason != null)
                continue;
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
        }
        if (bestCpuMiner != null)
            ret.add(bestCpuMiner);
        if (bestGpuMiner != null)
            ret.add(bestGpuMiner);
        return ret;
    }
}
