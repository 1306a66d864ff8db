package com.selmero.client.util;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes idle and battery state, polled once a second.
 */
public class IdleDetector {
    private static final Logger logger = LoggerFactory.getLogger(IdleDetector.class);

    public interface Kernel32 extends StdCallLibrary {

        Kernel32 INSTANCE = (Kernel32) Native.loadLibrary("kernel32", Kernel32.class);

        int GetTickCount();

        int GetSystemPowerStatus(SYSTEM_POWER_STATUS status);

        /**
         * Field types and order must match the native SYSTEM_POWER_STATUS layout. Java bytes are
         * signed, so a native 255 reads as -1 and 128 reads as -128, hence those cases.
         */
        public static class SYSTEM_POWER_STATUS extends Structure {
            public byte ACLineStatus;
            public byte BatteryFlag;
            public byte BatteryLifePercent;
            public byte Reserved1;
            public int BatteryLifeTime;
            public int BatteryFullLifeTime;

            @Override
            protected List<String> getFieldOrder() {
                ArrayList<String> fields = new ArrayList<>();
                fields.add("ACLineStatus");
                fields.add("BatteryFlag");
                fields.add("BatteryLifePercent");
                fields.add("Reserved1");
                fields.add("BatteryLifeTime");
                fields.add("BatteryFullLifeTime");
                return fields;
            }

            public String getACLineStatusString() {
                switch (ACLineStatus) {
                    case 0: return "Offline";
                    case 1: return "Online";
                    default: return "Unknown";
                }
            }

            public String getBatteryFlagString() {
                switch (BatteryFlag) {
                    case 1: return "High, more than 66 percent";
                    case 2: return "Low, less than 33 percent";
                    case 4: return "Critical, less than five percent";
                    case 8: return "Charging";
                    case -128: return "No system battery";
                    default:
                        return "Unknown";
                }
            }

            public String getBatteryLifePercent() {
                return BatteryLifePercent == -1 ? "Unknown" : BatteryLifePercent + "%";
            }

            public String getBatteryLifeTime() {
                return BatteryLifeTime == -1 ? "Unknown" : BatteryLifeTime + " seconds";
            }

            public String getBatteryFullLifeTime() {
                return BatteryFullLifeTime == -1 ? "Unknown" : BatteryFullLifeTime + " seconds";
            }

            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("ACLineStatus: " + getACLineStatusString() + "\n");
                sb.append("Battery Flag: " + getBatteryFlagString() + "\n");
                sb.append("Battery Life: " + getBatteryLifePercent() + "\n");
                sb.append("Battery Left: " + getBatteryLifeTime() + "\n");
                sb.append("Battery Full: " + getBatteryFullLifeTime() + "\n");
                return sb.toString();
            }
        }

    }

    public interface User32 extends StdCallLibrary {

        public static class LASTINPUTINFO extends Structure {
            /**
             * GetLastInputInfo requires cbSize set to the structure size: two 4-byte ints make 8.
             */
            public int cbSize = 8;
            public int dwTime;

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("cbSize", "dwTime");
            }
        }

        User32 INSTANCE = (User32) Native.loadLibrary("user32", User32.class);

        boolean GetLastInputInfo(LASTINPUTINFO plii);
    }

    public interface PowrProf extends StdCallLibrary {

        public static class Buf extends Structure {
            public long flags;

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("flags");
            }
        }

        PowrProf INSTANCE = (PowrProf) Native.loadLibrary("PowrProf", PowrProf.class);

        static int SystemExecutionState      = 0x00000010;
        static int ES_DISPLAY_REQUIRED  = 0x00000002;
        static int ES_SYSTEM_REQUIRED   = 0x00000001;

        int CallNtPowerInformation(int informationLevel, Buf inputBuffer, int inputBufferLength, Buf outputBuffer, int outputBufferLength);
    }

    // off Windows: the time since the pointer last moved
    private static Point lastPointer;
    private static long lastPointerMoveTime = System.currentTimeMillis();

    /**
     * Synchronized because the pointer state is static and shared. The first call counts from
     * class load, and in a headless environment the time only grows.
     */
    private static synchronized int getIdleTimeMillisOther() {
        PointerInfo pointer = GraphicsEnvironment.isHeadless() ? null : MouseInfo.getPointerInfo();
        if (pointer != null && !pointer.getLocation().equals(lastPointer)) {
            lastPointer = pointer.getLocation();
            lastPointerMoveTime = System.currentTimeMillis();
        }
        return (int) (System.currentTimeMillis() - lastPointerMoveTime);
    }

    // off Windows: a battery of /sys/class/power_supply is discharging
    private static boolean isBatteryRunningOther() {
        // A missing directory, where listFiles gives null, means no battery.
        File[] supplies = new File("/sys/class/power_supply").listFiles();
        for (File supply : supplies == null ? new File[0] : supplies) {
            try {
                // Both files must contain exactly that line.
                if (Files.readAllLines(new File(supply, "type").toPath()).contains("Battery")
                        && Files.readAllLines(new File(supply, "status").toPath()).contains("Discharging"))
                    return true;
            } catch (IOException e) {
                logger.debug("Can't read power supply " + supply + ": " + e);
            }
        }
        return false;
    }

    /**
     * Off Windows this measures pointer movement instead. Both tick values are 32-bit
     * milliseconds, and the int subtraction wraps, so the difference stays right across the tick
     * counter wrapping.
     */
    public static int getIdleTimeMillisWin32() {
        if (!Platform.isWindows()) return getIdleTimeMillisOther();
        User32.LASTINPUTINFO lastInputInfo = new User32.LASTINPUTINFO();
        User32.INSTANCE.GetLastInputInfo(lastInputInfo);
        return Kernel32.INSTANCE.GetTickCount() - lastInputInfo.dwTime;
    }

    public static boolean isBatteryRunning() {
        if (!Platform.isWindows()) return isBatteryRunningOther();
        Kernel32.SYSTEM_POWER_STATUS status = new Kernel32.SYSTEM_POWER_STATUS();
        Kernel32.INSTANCE.GetSystemPowerStatus(status);
        // Only an AC status of 0, meaning offline, counts as battery; unknown (255) does not.
        return status.ACLineStatus == 0;
    }

    public enum ObjectType {
        PROCESS, SERVICE, DRIVER
    }

    public static class PowerConfigRequests {
        public List<Pair<ObjectType, String>> display = new ArrayList<>();
        public List<Pair<ObjectType, String>> system = new ArrayList<>();
        public List<Pair<ObjectType, String>> away = new ArrayList<>();

        @Override
        public String toString() {
            return "PowerConfigRequests{" +
                    "display=" + display +
                    ", system=" + system +
                    ", away=" + away +
                    '}';
        }
    }

    /**
     * Parses "powercfg -requests": a DISPLAY, SYSTEM or AWAY header selects the list that the
     * following [PROCESS], [DRIVER] and [SERVICE] lines go into. Lines before any header are
     * ignored. Returns null on an I/O error.
     */
    public static PowerConfigRequests getPowerConfigRequests() {
        Process p;
        try {
            p = Runtime.getRuntime().exec(new String[] {"powercfg", "-requests"});
            // Closes the command's input so it never waits for any.
            p.getOutputStream().close();

            BufferedReader sc = new BufferedReader(new InputStreamReader(p.getInputStream()));
            PowerConfigRequests ret = new PowerConfigRequests();
            String s;
            List<Pair<ObjectType, String>> curType = null;
            while ((s = sc.readLine()) != null) {
                if (s.startsWith("DISPLAY:"))
                    curType = ret.display;
                if (s.startsWith("SYSTEM:"))
                    curType = ret.system;
                {
                    if (s.startsWith("AWAY:") || s.startsWith("AWAYMODE:"))
                        curType = ret.away;
                }
                if (curType != null) {
                    if (s.startsWith("[PROCESS]"))
                        curType.add(Pair.of(ObjectType.PROCESS, s.substring("[PROCESS]".length()).trim()));
                    if (s.startsWith("[DRIVER]"))
                        curType.add(Pair.of(ObjectType.DRIVER, s.substring("[DRIVER]".length()).trim()));
                    if (s.startsWith("[SERVICE]"))
                        curType.add(Pair.of(ObjectType.SERVICE, s.substring("[SERVICE]".length()).trim()));
                }
            }
            return ret;
        } catch (IOException e) {
            logger.warn("Error during getPowerConfigRequests call", e);
            return  null;
        }
    }

    private static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    public final BooleanProperty idle = new SimpleBooleanProperty();
    public final BooleanProperty battery = new SimpleBooleanProperty();
    private ScheduledFuture<?> future;
    private long idleStartMs;
    PowrProf.Buf buf;

    /**
     * Example: 300 seconds gives 300000 ms. Battery state is set at once, so it is valid before
     * the first check runs one second later.
     */
    public IdleDetector(int idleStartSeconds) {
        idleStartMs = idleStartSeconds * 1000;
        future = scheduledExecutor.scheduleAtFixedRate(this::runCheck, 1, 1, TimeUnit.SECONDS);
        battery.setValue(isBatteryRunning());
    }

    public void cancel() {
        future.cancel(false);
    }

    private void runCheck() {
        battery.set(isBatteryRunning());
        // Idle starts only when input idle time exceeds the threshold and nothing requires the
        // display. It ends as soon as idle time drops below the threshold, whatever the display
        // state; at exactly the threshold nothing changes.
        if (!idle.get()) {
            if (getIdleTimeMillisWin32() > idleStartMs && isDisplayIdle())
                idle.setValue(true);
        } else {
            if (getIdleTimeMillisWin32() < idleStartMs)
                idle.setValue(false);
        }
    }

    /**
     * Off Windows, and when the call fails, this returns true, so neither case holds idle back.
     */
    private boolean isDisplayIdle() {
        if (!Platform.isWindows()) return true;
        if (buf == null) {
            buf = new PowrProf.Buf();
        }
        int rc = PowrProf.INSTANCE.CallNtPowerInformation(PowrProf.SystemExecutionState, buf, 0, buf, 16);
        if (rc != 0) {
            logger.error("Problems calling CallNtPowerInformation: " + rc);
            return true;
        } else {
            // Bit 0x2 set means something currently requires the display.
            return (buf.flags & PowrProf.ES_DISPLAY_REQUIRED) == 0;
        }
    }

    public static void main_(String[] args) throws Exception {
        while (true) {
            PowrProf.Buf buf = new PowrProf.Buf();
            int rc = PowrProf.INSTANCE.CallNtPowerInformation(PowrProf.SystemExecutionState, buf, 0, buf, 16);
            System.out.println("rc = " + rc + ", out = " + buf.flags);
            Thread.sleep(1000);
        }
    }
}
