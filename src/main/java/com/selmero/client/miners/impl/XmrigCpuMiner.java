package com.selmero.client.miners.impl;

import com.selmero.client.miners.AbstractMinerExec;
import com.selmero.client.miners.MinerDescriptor;
import com.selmero.common.model.Currency;

public class XmrigCpuMiner extends ConsoleMinerExec {

    public XmrigCpuMiner() {
        super("xmrig", new MinerDescriptor("XmrigCpu", AbstractMinerExec.MinerType.CPU_X64, Currency.XMRv8));
    }
}
