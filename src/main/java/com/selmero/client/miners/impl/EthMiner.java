package com.selmero.client.miners.impl;

import com.selmero.client.miners.AbstractMinerExec;
import com.selmero.client.miners.MinerDescriptor;
import com.selmero.common.model.Currency;

public class EthMiner extends ConsoleMinerExec {

    public EthMiner(boolean nvidia) {
        super("ethminer", new MinerDescriptor("Eth",
                nvidia ? AbstractMinerExec.MinerType.GPU_NVIDIA : AbstractMinerExec.MinerType.GPU_AMD, Currency.ETH));
    }
}
