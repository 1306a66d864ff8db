/*
 * Wraps tasks handed to JavaFX's runLater so that each one is counted, timed and guarded against
 * exceptions, using static counters shared between the FX thread and a monitor thread. When the
 * class loads, it reaches the Glass toolkit's pending invoke-later deque through reflection. It
 * then schedules a stats dump every 60 seconds, and every second while that deque holds more than
 * 1000 entries.
 */
package com.selmero.client.ui;

import com.sun.glass.ui.Application;
import com.sun.glass.ui.InvokeLaterDispatcher;
import com.selmero.common.util.Utils;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FXUtils {
    private static final Logger logger = LoggerFactory.getLogger(FXUtils.class);
    private static final Logger statLogger = LoggerFactory.getLogger("stat");

    /**
     * Submitted is counted when the wrapper is built and started when it begins running, so their
     * difference is the number of wrapped tasks still waiting.
     */
    private static final AtomicLong runsSubmitted = new AtomicLong();
    private static final AtomicLong runsStarted = new AtomicLong();
    private static final AtomicLong runsExecuted = new AtomicLong();
    private static final AtomicLong runsErrors = new AtomicLong();
    /**
     * Held in nanoseconds; logStats divides by 1,000,000, so 2,500,000 ns is reported as 2.5 ms.
     */
    private static final AtomicLong runMaxTime = new AtomicLong();
    /**
     * Set only while a wrapped task runs on the FX thread and cleared in finally, so the monitor
     * thread can report which task is executing; volatile makes that visible across threads.
     */
    private static volatile Runnable currentRun;

    private static volatile Runnable maxTimeRun;

    static {
        // The monitor starts when the class is first initialized, for example on the first
        // runLater call.
        startMonitor();
    }

    private static final class RunnableWrapper implements Runnable {
        private final Runnable r;
        public RunnableWrapper(Runnable r) {
            this.r = r;
            runsSubmitted.incrementAndGet();
        }

        @Override
        public void run() {
            long s = System.nanoTime();
            try {
                runsStarted.incrementAndGet();
                currentRun = r;
                r.run();
            } catch (Throwable e) {
                runsErrors.incrementAndGet();
                logger.warn("Our runnable completed abruptly " + e);
            } finally {
                // Timing happens in finally, so tasks that throw are also measured against the
                // maximum.
                long t = (System.nanoTime() - s);
                if (t > runMaxTime.get()) {
                    runMaxTime.set(t);
                    maxTimeRun = r;
                }
                runsExecuted.incrementAndGet();
                currentRun = null;
            }
        }
    }

    private static BlockingDeque<Runnable> deque;
    static void startMonitor() {
        try {
            // reach the Glass toolkit's pending runLater queue via reflection to watch its size
            Application application = Application.GetApplication();
            Field invokeLaterDispatcher = application.getClass().getDeclaredField("invokeLaterDispatcher");
            invokeLaterDispatcher.setAccessible(true);
            Object o = invokeLaterDispatcher.get(application);
            Field dequeField = InvokeLaterDispatcher.class.getDeclaredField("deque");
            dequeField.setAccessible(true);
            deque = (BlockingDeque<Runnable>)dequeField.get(o);
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            // After a one-second delay this checks every second, so a backlog above 1000 produces
            // a log line each second until it drains.
            executor.scheduleAtFixedRate(()-> {
                           if (deque.size() > 1000) {
                               logStats();
                           }
                       }, 1, 1, TimeUnit.SECONDS);
            // An unconditional dump every minute, independent of the backlog check.
            executor.scheduleAtFixedRate(FXUtils::logStats, 60, 60, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Any reflective failure, such as a missing field or denied access, is only logged,
            // and no monitoring is scheduled.
            logger.error("Couldn't complete startEDTQueueMonitor", e);
        }
    }

    static void logStats() {
        // For example, 120 submitted and 115 started gives "Runs in queue: 5".
        statLogger.info("EDT queue size: {}, Runs in queue: {}, Total submitted/started/executed/error: {}/{}/{}/{}, maxTime: {} ms for run {}, cur run: {}",
                deque.size(), runsSubmitted.get() - runsStarted.get(),
                runsSubmitted.get(),  runsStarted.get(), runsExecuted.get(), runsErrors.get(),
                Utils.toKilo(runMaxTime.get() / 1000000.0), maxTimeRun, currentRun);
    }

    public static void runLater(Runnable r) {
        Platform.runLater(new RunnableWrapper(r));
    }
}
