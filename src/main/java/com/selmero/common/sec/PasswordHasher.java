package com.selmero.common.sec;

import java.security.GeneralSecurityException;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.spongycastle.util.encoders.Hex;

/**
 * Hashes a password with the settings (salt) that the server keeps for the user.
 * The hash starts with the 12-character settings, so it can be checked again with its own first 12 characters.
 */
public class PasswordHasher {
    /**
     * The first 12 characters of the settings are the salt, so a stored hash can be passed back as
     * the settings. Checking means comparing encrypt(plain, storedHash) with storedHash. Settings
     * shorter than 12 characters throw.
     */
    public static final int SettingsLength = 12;
    private static final int Iterations = 10_000;

    public String encrypt(String plain, String settings) {
        String salt = settings.substring(0, SettingsLength);
        try {
            PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), Iterations, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            // The result is 12 salt characters plus 64 hex characters for the 256-bit key, 76 in
            // all.
            return salt + Hex.toHexString(hash);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
