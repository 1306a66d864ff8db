package com.selmero.common.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadFactory;

public class AsyncUtils {

    /**
     * Strips the wrappers that async calls and proxies put around the exception that really happened
     */
    public static Throwable unwrapAsyncException(Throwable t) {
        // Unwrapping goes on only while a cause exists, so a wrapper without a cause is returned
        // as is. Any other type stops the loop even when it has a cause.
        while (t.getCause() != null && (t instanceof ExecutionException || t instanceof CompletionException
                || t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException
                || t instanceof JsonRpcHandler.FutureExecutionException)) {
            t = t.getCause();
        }
        return t;
    }

    public static ThreadFactory threadFactory(String name) {
        // Threads are named "name-0", "name-1" and so on. They are daemons, so they don't keep the
        // JVM running.
        return new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build();
    }
}
