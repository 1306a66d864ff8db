package com.selmero.client.miners.impl;

import com.selmero.client.miners.AbstractMinerExec;
import com.selmero.client.miners.MinerDescriptor;
import com.selmero.common.model.Currency;

public class ZecCudaMiner extends ConsoleMinerExec {

    public ZecCudaMiner() {
        super("ewbf-miner", new MinerDescriptor("ZecCuda", AbstractMinerExec.MinerType.GPU_NVIDIA, Currency.ZEC));
    }
}
