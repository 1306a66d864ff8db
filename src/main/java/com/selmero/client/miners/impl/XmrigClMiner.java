package com.selmero.client.miners.impl;

import com.selmero.client.miners.AbstractMinerExec;
import com.selmero.client.miners.MinerDescriptor;
import com.selmero.common.model.Currency;

public class XmrigClMiner extends ConsoleMinerExec {

    public XmrigClMiner() {
        super("xmrig-amd", new MinerDescriptor("XmrigCL", AbstractMinerExec.MinerType.GPU_AMD, Currency.XMRv8));
    }
}
