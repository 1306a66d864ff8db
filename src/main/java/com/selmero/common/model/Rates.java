package com.selmero.common.model;

public class Rates {
    CoinData coinData;

    public Rates(CoinData coinData) {
        this.coinData = coinData;
    }

    public CoinData getCoinData() {
        return coinData;
    }

    /**
     * Throws instead of returning zero, so a missing coin cannot silently produce a zero hash
     * cost.
     */
    public double getBlockDifficulty(Currency coin) {
        Double ret = coinData.blockDifficulty.get(coin);
        if (ret == null) {
            throw new RuntimeException("Unknown coin: " + coin);
        }
        return ret;
    }

    /**
     * Returns the block reward of the given coin.
     */
    public double getBlockReward(Currency coin) {
        Double ret = coinData.blockReward.get(coin);
        if (ret == null) {
            throw new RuntimeException("Unknown coin: " + coin);
        }
        return ret;
    }

    /**
     * Exchange rate between two currencies, computed via their BTC rates.
     */
    public double getExchangeRate(Currency fromCur, Currency toCur) {
        // Identical currencies return 1.0 without a map lookup, so they need no rate entry.
        if (fromCur == toCur) {
            return 1.0;
        }
        // Both rates are against BTC, so their ratio converts directly; a zero toCur rate gives
        // Infinity or NaN, not an exception.
        return getExchangeRateBTC(fromCur) / getExchangeRateBTC(toCur);
    }

    public double getExchangeRateBTC(Currency fromCur) {
        // BTC is the base, so it needs no entry in btcExchangeRate.
        if (fromCur == Currency.BTC) {
            return 1.0;
        }
        Double ret = coinData.btcExchangeRate.get(fromCur);

        if (ret == null) {
            throw new RuntimeException("Unknown currency: " + fromCur);
        }
        return ret;
    }

    public double hashCost(Currency coin, Currency targetCur) {
        // Reward per hash (block reward divided by block difficulty), converted to the target currency
        double nativeShareReward = getBlockReward(coin) / getBlockDifficulty(coin);
        // For example, reward 2 over difficulty 4e12 gives 5e-13 per hash; at rate 30 that becomes
        // 1.5e-11.
        double targetCurrencyReward = nativeShareReward *
                getExchangeRate(coin, targetCur);
        return targetCurrencyReward;
    }

}
