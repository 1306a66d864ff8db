package com.selmero.common.util;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Hex;

public class Utils {
    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    /**
     * The result takes its type from the first array, so later elements must fit it. At least one
     * array is required.
     */
    public static <T> T[] mergeArrays(T[] ... arr) {
        int size = 0;
        for (T[] ts : arr) {
            size += ts.length;
        }
        T[] ret = (T[]) Array.newInstance(arr[0].getClass().getComponentType(), size);
        int off = 0;
        for (T[] ts : arr) {
            System.arraycopy(ts, 0, ret, off, ts.length);
            off += ts.length;
        }
        return ret;
    }

    public static double parseNumberAt(String s, int idx, boolean toRight) {
        // The default limit lies past any index in the chosen direction.
        return parseNumberAt(s, idx, toRight, toRight ? s.length() + 1 : -1);
    }

    /**
     * Skips from idx toward the first digit or '.', then reads the run of digits and dots. ("abc
     * 12.5x", 0, true) gives 12.5; ("v=3.14", 5, false) gives 3.14. Signs are not read. No digit,
     * a start past `to`, or a run like "1.2.3" gives NaN.
     */
    public static double parseNumberAt(String s, int idx, boolean toRight, int to) {
        try {
            int inc = toRight ? 1 : -1;
            while (!Character.isDigit(s.charAt(idx)) && s.charAt(idx) != '.') {
                idx += inc;
            }
            int idx2 = idx;
            if (toRight && idx2 >= to || !toRight && idx2 < to) return Double.NaN;
            while (idx2 >= 0 && idx2 < s.length() && (Character.isDigit(s.charAt(idx2)) || s.charAt(idx2) == '.'))
                idx2 += inc;
            return Double.parseDouble(toRight ? s.substring(idx, idx2) : s.substring(idx2 + 1, idx + 1));
        } catch (Throwable e) {
            return Double.NaN;
        }
    }

    /**
     * Matches ".5" and "-1.5e3"; "5." matches only as "5".
     */
    static Pattern DoubleRegex = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?");
    /**
     * The number may be anywhere after the first occurrence of afterStr: ("a=1 b=2", "b=") gives
     * 2.0. Returns null if either is absent.
     */
    public static Double findDoubleAfter(String src, String afterStr) {
        int idx = src.indexOf(afterStr);
        return idx < 0 ? null : findDoubleAfter(src, idx + afterStr.length());
    }

    public static Double findDoubleAfter(String src, int pos) {
        Matcher matcher = DoubleRegex.matcher(src);
        if (!matcher.find(pos)) return null;
        return Double.parseDouble(matcher.group());
    }

    static Pattern IntRegex = Pattern.compile("[-+]?[0-9]+");
    public static Long findLongAfter(String src, String afterStr) {
        int idx = src.indexOf(afterStr);
        return idx < 0 ? null : findLongAfter(src, idx + afterStr.length());
    }

    public static Long findLongAfter(String src, int pos) {
        Matcher matcher = IntRegex.matcher(src);
        if (!matcher.find(pos)) return null;
        // A digit run past the long range throws NumberFormatException.
        return Long.parseLong(matcher.group());
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public static void run(RunnableEx task) {
        run(task, null);
    }

    /**
     * Fire and forget; a failure is logged with its unwrapped cause.
     */
    public static void run(RunnableEx task, String threadName) {
        runAsync(task, threadName).addListener(new GenericFutureListener<Future<Void>>() {
            @Override
            public void operationComplete(Future<Void> future) throws Exception {
                try {
                    // A failed future rethrows here as an ExecutionException.
                    future.get();
                } catch (Exception e) {
                    logger.error("Exception in async task: ", AsyncUtils.unwrapAsyncException(e));
                }
            }
        });
    }

    public static Future<Void> runAsync(RunnableEx task) {
        return runAsync(task, null);
    }

    public static Future<Void> runAsync(RunnableEx task, String threadName) {
        // call() may throw only Exception, so any other Throwable from the task is wrapped.
        return runAsync(() -> {
            try {
                task.run();
                return null;
            } catch (Exception throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        }, threadName);
    }

    public static <V> Future<V> runAsync(Callable<V> task) {
        return runAsync(task, null);
    }

    /**
     * Starts a new thread per call, with the JVM default name when threadName is null.
     */
    public static <V> Future<V> runAsync(Callable<V> task, String threadName) {
        Promise<V> promise = ImmediateEventExecutor.INSTANCE.newPromise();
        Runnable r = () -> {
                try {
                    V v = task.call();
                    promise.setSuccess(v);
                } catch (Throwable e) {
                    // Errors also fail the promise.
                    promise.setFailure(e);
                }
        };
        Thread ret = threadName == null ? new Thread(r) : new Thread(r, threadName);
        ret.start();
        return promise;
    }

    public static String toKilo(double val) {
        // Values below 1e-9, negatives included, print as "0.0".
        if (val < 1e-9) return "0.0";
        String format;
        double div;
        if (val < 1e-7) {
            format = "%.8f";
            div = 1;
        } else if (val < 1e-5) {
            format = "%.6f";
            div = 1;
        } else if (val < 1e-3) {
            format = "%.4f";
            div = 1;
        } else if (val < 10) {
            format = "%.2f";
            div = 1;
        } else if (val < 2000) {
            // From 10 to 2000 the raw value is printed with a trailing space, e.g. "150.0 ".
            return val + " ";
        } else if (val < 2e6) {
            // Decimals shrink as values grow, keeping about three digits: 1.5e6 gives "1500.0 K",
            // 5e6 gives "5.00 M". The default locale picks the decimal separator.
            format = "%.1f K";
            div = 1e3;
        } else if (val < 2e7) {
            format = "%.2f M";
            div = 1e6;
        } else if (val < 2e9) {
            format = "%.1f M";
            div = 1e6;
        } else if (val < 2e10) {
            format = "%.2f G";
            div = 1e9;
        } else if (val < 2e12) {
            format = "%.1f G";
            div = 1e9;
        } else {
            format = "%.2f T";
            div = 1e12;
        }
        return String.format(format, val / div);
    }


    public static String getUrlContent(String urlS) throws IOException {
        URL url = new URL(urlS);
        URLConnection con = url.openConnection();
        // The cast requires an http or https URL.
        HttpURLConnection httpCon = (HttpURLConnection) con;
        httpCon.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:47.0) Gecko/20100101 Firefox/47.0");
        try (InputStream in = con.getInputStream()) {
            String encoding = con.getContentEncoding();
            // Without an encoding header the body is read as UTF-8.
            encoding = encoding == null ? "UTF-8" : encoding;
            return IOUtils.toString(in, encoding);
        }
    }

    public static String repeat(String s, int n) {
        if (s.length() == 1) {
            // The first byte of the platform-charset encoding is repeated, so this holds only for
            // characters that encode to one byte. A negative n throws here.
            byte[] bb = new byte[n];
            Arrays.fill(bb, s.getBytes()[0]);
            return new String(bb);
        } else {
            StringBuilder ret = new StringBuilder();
            for (int i = 0; i < n; i++) {
                ret.append(s);
            }
            return ret.toString();
        }
    }

    public static String align(String s, char fillChar, int targetLen, boolean alignRight) {
        // Longer strings are not cut. align("7", '0', 3, true) gives "007".
        if (targetLen <= s.length()) return s;
        String alignString = repeat("" + fillChar, targetLen - s.length());
        return alignRight ? alignString + s : s + alignString;
    }

    public static byte[] parseJsonHex(String hex) {
        // Only a lowercase "0x" prefix is stripped.
        if (hex.startsWith("0x")) hex = hex.substring(2);
        return Hex.decode(hex);
    }

    public static String longToTimePeriod(long msec) {
        // Examples: 500 gives "500ms", 2500 "2.50s", 45000 "45s", 150000 "2m30s", 600000 "10m",
        // 5400000 "1h30m", 90000000 "1d1h".
        if (msec < 1000) return msec + "ms";
        if (msec < 3000) return String.format("%.2fs", msec / 1000d);
        if (msec < 60_000) return msec / 1000 + "s";

        long sec = msec / 1000;
        if (sec < 5 * 60) return sec / 60 + "m" + sec % 60 + "s";

        long min = sec / 60;
        if (min < 60) return min + "m";

        long hour = min / 60;
        if (min < 60 * 24) return hour + "h" + min % 60 + "m";

        long day = hour / 24;
        return day + "d" + hour % 24 + "h";
    }

    public static String hashrateString(long hr) {
        return toKilo(hr) + "h/s";
    }

    public static long mbtcToSatoshi(double mbtc){
        // 1 mBTC is 100000 satoshi; the cast truncates toward zero, so 1.5 mBTC gives 150000.
        return (long)(mbtc * 100000);
    }

    /**
     * The timer starts when built. The end time is set only once, by stop or the first toString,
     * so later calls show the same interval.
     */
    public static class Timer {
        boolean nano;
        long startTime;
        long endTime;
        boolean stopped;

        public Timer(boolean nano) {
            this.nano = nano;
            if (nano) {
                startTime = System.nanoTime();
            } else {
                startTime = System.currentTimeMillis();
            }
        }

        public void stop() {
            if (stopped) return;
            stopped = true;
            if (nano) {
                endTime = System.nanoTime();
            } else {
                endTime = System.currentTimeMillis();
            }
        }

        @Override
        public String toString() {
            stop();
            long interval = endTime - startTime;
            double ms = nano ? interval / 1000000.0 : interval;
            if (!nano && interval == 0) return "0 ms";
            // Below 1 µs the raw nanoseconds show, e.g. "850 ns". Nano mode under 10 ms shows
            // three decimals, e.g. "2.345 ms".
            if (ms < 0.001) {
                return interval + " ns";
            } else if (nano && ms < 10) {
                return String.format("%.3f ms", ms);
            } else {
                return String.format("%.0f ms", ms);
            }
        }
    }

    public static Timer timer(boolean nano) {
        return new Timer(nano);
    }
}
