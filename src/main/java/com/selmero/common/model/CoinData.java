package com.selmero.common.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Getter detection is off, so isEmpty() is not serialized as an "empty" property. Only the public
 * maps go into and come out of JSON.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
public class CoinData {
    /**
     * A new ObjectMapper is built on every call.
     */
    public static CoinData parseJson(String json) throws IOException {
        return new ObjectMapper().readValue(json, CoinData.class);
    }

    /**
     * This overwrites any existing entry for cur in all three maps and returns this so calls can
     * be chained.
     */
    public CoinData addCoin(Currency cur,
                            double blockReward,
                            double blockDiff,
                            double btcExchangeRate) {
        this.blockReward.put(cur, blockReward);
        this.blockDifficulty.put(cur, blockDiff);
        this.btcExchangeRate.put(cur, btcExchangeRate);
        return this;
    }

    public Map<Currency,Double> blockReward = new HashMap<>();
    public Map<Currency,Double> blockDifficulty = new HashMap<>();
    public Map<Currency,Double> btcExchangeRate = new HashMap<>();

    /**
     * This is true only when all three maps are empty. One entry in any of them makes the data
     * non-empty.
     */
    public boolean isEmpty() {
        return blockReward.isEmpty() && blockDifficulty.isEmpty() && btcExchangeRate.isEmpty();
    }

    /**
     * New maps are made, so changes to the copy's maps do not touch this one. The Double values
     * are immutable and are shared.
     */
    public CoinData copy() {
        CoinData ret = new CoinData();
        ret.blockDifficulty = new HashMap<>(blockDifficulty);
        ret.blockReward = new HashMap<>(blockReward);
        ret.btcExchangeRate = new HashMap<>(btcExchangeRate);
        return ret;
    }

    @Override
    public String toString() {
        return "CoinData{" +
                "blockReward=" + blockReward +
                ", blockDifficulty=" + blockDifficulty +
                ", btcExchangeRate=" + btcExchangeRate +
                '}';
    }
}
