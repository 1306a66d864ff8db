package com.selmero.client.miners.impl;

import com.selmero.client.miners.AbstractMinerExec;
import com.selmero.client.miners.MinerDescriptor;
import com.selmero.common.model.Currency;

public class XmrCudaMiner extends ConsoleMinerExec {

    public XmrCudaMiner() {
        super("xmr-stak", new MinerDescriptor("XmrCuda", AbstractMinerExec.MinerType.GPU_NVIDIA, Currency.XMR));
    }
}
