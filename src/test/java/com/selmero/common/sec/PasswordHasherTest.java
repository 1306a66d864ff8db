package com.selmero.common.sec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PasswordHasherTest {

    @Test
    void hashChecksAgainWithItsOwnSettings() {
        PasswordHasher hasher = new PasswordHasher();
        // The stored string starts with the 12-character salt, so it can be checked again with its
        // own first 12 characters.
        String stored = hasher.encrypt("secret", "abcdefghijkl");

        assertTrue(stored.startsWith("abcdefghijkl"));
        assertEquals(stored, hasher.encrypt("secret", stored.substring(0, 12)));
        assertNotEquals(stored, hasher.encrypt("Secret", stored.substring(0, 12)));
        // A salt that differs only in case changes the result.
        assertNotEquals(stored, hasher.encrypt("secret", "abcdefghijkL"));
    }
}
