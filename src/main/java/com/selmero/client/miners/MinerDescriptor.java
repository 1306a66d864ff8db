package com.selmero.client.miners;

import com.selmero.common.model.Currency;

/**
 * Names a miner: its program, the device type it mines on and the coin
 */
public class MinerDescriptor {
    public final String name;
    public final AbstractMinerExec.MinerType type;
    public final Currency coin;

    public MinerDescriptor(String name, AbstractMinerExec.MinerType type, Currency coin) {
        this.name = name;
        this.type = type;
        this.coin = coin;
    }

    public String getMinerId() {
        return name + "/" + type + "/" + coin;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MinerDescriptor && getMinerId().equals(((MinerDescriptor) o).getMinerId());
    }

    @Override
    public int hashCode() {
        return getMinerId().hashCode();
    }

    @Override
    public String toString() {
        return getMinerId();
    }
}
