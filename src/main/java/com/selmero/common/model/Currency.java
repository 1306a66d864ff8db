package com.selmero.common.model;

public enum Currency {
    XMR("XMR", MiningAlgo.CryptoNightV7),
    XMRv8("XMRv8", MiningAlgo.CryptoNightV8),
    NiceHashCryptoNight("NH_CN", MiningAlgo.CryptoNight),
    NiceHashCryptoNightV7("NH_V7_CN", MiningAlgo.CryptoNightV7),
    ETN("ETN", MiningAlgo.CryptoNight),
    ETH("ETH", MiningAlgo.Ethash),
    ETC("ETC", MiningAlgo.Ethash),
    NiceHashEthash("ETH_CN", MiningAlgo.Ethash),
    ZEC("ZEC", MiningAlgo.Equihash),
    NiceHashEquihash("EH_CN", MiningAlgo.Equihash),
    /**
     * BTC has no mining algorithm, so getMiningAlgo() returns null for it.
     */
    BTC("BTC"),
    USD("USD", MiningAlgo.Fiat),
    RUR("RUR", MiningAlgo.Fiat);

    /**
     * These are fixed representatives per algorithm family, not separate currencies.
     */
    public static Currency AnyCryptoNight = XMR;
    public static Currency AnyEthash = ETH;
    public static Currency AnyEquihash = ZEC;

    private String ticker;
    private MiningAlgo miningAlgo;

    /**
     * The ticker is tried first, then the constant name, so "NH_CN" and "NiceHashCryptoNight" both
     * resolve. An unknown string gives null. A null ticker throws NullPointerException from
     * valueOf.
     */
    public static Currency fromTicker(String ticker) {
        for (Currency currency : values()) {
            if (currency.ticker.equals(ticker))
                return currency;
        }
        try {
            return valueOf(ticker);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    Currency(String ticker) {
        this.ticker = ticker;
    }

    Currency(String ticker, MiningAlgo miningAlgo) {
        this.ticker = ticker;
        this.miningAlgo = miningAlgo;
    }

    public MiningAlgo getMiningAlgo() {
        return miningAlgo;
    }
}
