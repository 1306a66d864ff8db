package com.selmero.common.model;

/**
 * Fiat marks currencies that are not mined, such as USD and RUR. BTC has no algorithm at all.
 */
public enum MiningAlgo {
    Fiat,
    Ethash,
    CryptoNight,
    CryptoNightV7,
    CryptoNightV8,
    Equihash
}
