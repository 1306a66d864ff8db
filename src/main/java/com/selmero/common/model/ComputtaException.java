package com.selmero.common.model;

/**
 * Unchecked, so callers need not declare it; constructors mirror those of RuntimeException.
 */
public class ComputtaException extends RuntimeException {
    public ComputtaException(String message) {
        super(message);
    }

    public ComputtaException(String message, Throwable cause) {
        super(message, cause);
    }

    public ComputtaException(Throwable cause) {
        super(cause);
    }
}
