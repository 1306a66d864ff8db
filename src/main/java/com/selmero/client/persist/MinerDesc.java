/*
 * Names a miner by id, either across all its configs or for one given config; the no-argument
 * constructor leaves allConfigs false and both fields null.
 */
package com.selmero.client.persist;

import com.selmero.common.model.MinerConfig;

public class MinerDesc {
    public String minerId;
    public MinerConfig minerConfig;
    public boolean allConfigs;

    public MinerDesc() {
    }

    public MinerDesc(String minerId) {
        this.minerId = minerId;
        allConfigs = true;
    }

    public MinerDesc(String minerId, MinerConfig minerConfig) {
        this.minerId = minerId;
        this.minerConfig = minerConfig;
        allConfigs = false;
    }
}
