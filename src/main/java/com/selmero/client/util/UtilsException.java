package com.selmero.client.util;

/**
 * A checked exception for failing client utility lookups, with an optional cause.
 */
public class UtilsException extends Exception {
    public UtilsException(String message) {
        super(message);
    }

    public UtilsException(String message, Throwable cause) {
        super(message, cause);
    }
}
