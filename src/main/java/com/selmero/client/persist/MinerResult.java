/*
 * Carries a miner's measured hash rate, optional config and ban reason, and tests a result against
 * an id and config pattern. Jackson writes only public fields, omitting nulls.
 */
package com.selmero.client.persist;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.selmero.common.model.MinerConfig;

import java.util.Map;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MinerResult {
    public String minerId;
    public long hashRate;
    public MinerConfig minerConfig;
    public String banReason;

    public MinerResult() {
    }

    public MinerResult(String minerId, long hashRate) {
        this.minerId = minerId;
        this.hashRate = hashRate;
    }

    public MinerResult(String minerId, MinerConfig minerConfig, long hashRate) {
        this.minerId = minerId;
        this.minerConfig = minerConfig;
        this.hashRate = hashRate;
    }

    /**
     * A result matches when the ids are equal and every non-null pattern field equals the miner's
     * own; null pattern fields act as wildcards.
     */
    public static boolean minerMatchesPattern(MinerResult miner, String id, MinerConfig pattern) {
        if (!miner.minerId.equals(id)) return false;
        // A mismatch arises when exactly one of the two is null. When both are null, the next line
        // returns true, so the later lines can dereference both.
        if (pattern == null ^ miner.minerConfig == null) return false;
        if (pattern == null & miner.minerConfig == null) return true;
        if (pattern.threads != null && !pattern.threads.equals(miner.minerConfig.threads)) return false;
        if (pattern.rawIntensity != null && !pattern.rawIntensity.equals(miner.minerConfig.rawIntensity)) return false;
        if (pattern.jobSize != null && !pattern.jobSize.equals(miner.minerConfig.jobSize)) return false;
        // Extra miner options are ignored: pattern {a=1} matches options {a=1,b=2} but not {a=2}
        // or an empty map.
        if (pattern.otherOptions != null && !pattern.otherOptions.isEmpty()) {
            if (miner.minerConfig.otherOptions == null || miner.minerConfig.otherOptions.isEmpty()) return false;
            for (Map.Entry<String, String> en : pattern.otherOptions.entrySet()) {
                if (!en.getValue().equals(miner.minerConfig.otherOptions.get(en.getKey()))) return false;
            }
        }
        return true;
    }
}
