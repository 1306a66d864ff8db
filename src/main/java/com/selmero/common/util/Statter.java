/*
 * Counter contract: add(long) widens to add(double), which throws unless overridden; inc adds one.
 */
package com.selmero.common.util;

public interface Statter {
    default void add(double i) {
        throw new RuntimeException("Not a double type statter");
    }
    default void add(long i) {
        add((double) i);
    }
    default void inc() { add(1L); }

    String getName();
}
