package com.selmero.client.miners.impl;

import com.selmero.client.miners.AbstractMinerExec;
import com.selmero.client.miners.MinerDescriptor;
import com.selmero.common.model.Currency;

public class XmrigCudaMiner extends ConsoleMinerExec {

    public XmrigCudaMiner() {
        super("xmrig-nvidia", new MinerDescriptor("XmrigCuda", AbstractMinerExec.MinerType.GPU_NVIDIA, Currency.XMRv8));
    }
}
