package com.selmero.client.miners.impl;

import com.selmero.client.miners.AbstractMinerExec;
import com.selmero.client.miners.MinerDescriptor;
import com.selmero.common.model.Currency;

/**
 * xmr-stak on the CPU or an AMD GPU (OpenCL)
 */
public class XmrClMiner extends ConsoleMinerExec {

    public enum Version {
        v0_3,
        v0_4
    }

    public XmrClMiner(boolean cpu) {
        this(cpu, Version.v0_4);
    }

    public XmrClMiner(boolean cpu, Version version) {
        super(version == Version.v0_3 ? "xmr-stak-0.3" : "xmr-stak",
                new MinerDescriptor(version == Version.v0_3 ? "XmrCl.v3" : "XmrCl",
                        cpu ? AbstractMinerExec.MinerType.CPU_X64 : AbstractMinerExec.MinerType.GPU_AMD, Currency.XMR));
    }
}
