package com.selmero.common.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CurrencyTest {

    @Test
    void tickersFindTheirCurrency() {
        assertEquals(Currency.NiceHashCryptoNight, Currency.fromTicker("NH_CN"));
        // An unknown ticker gives null, not an exception.
        assertNull(Currency.fromTicker("DOGE"));
    }
}
