/*
 * Like Runnable, but run may throw any Throwable, checked ones included.
 */
package com.selmero.common.util;

public interface RunnableEx {
    void run() throws Throwable;
}
