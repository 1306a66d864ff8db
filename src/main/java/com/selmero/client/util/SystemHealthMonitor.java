/*
 * Logs the JVM's own CPU load and heap and non-heap memory figures from a background thread named
 * HealthMonitor. start launches that thread, which logs every second for ten samples, then every
 * ten seconds for eighteen, then once a minute indefinitely. An exception ends only the current
 * phase, and the next one begins.
 */
package com.selmero.client.util;

import com.selmero.common.util.Utils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemHealthMonitor {
    private static final Logger logger = LoggerFactory.getLogger(SystemHealthMonitor.class);

    public static double clientAppCpuUsage() throws Exception {
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        // The cast to the com.sun.management interface gives access to getProcessCpuLoad, a
        // fraction from 0 to 1 that is negative when unavailable; a JVM whose bean lacks that
        // interface throws ClassCastException.
        return ((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean).getProcessCpuLoad();
    }

    public static String clientAppMemUsage() throws Exception {
        MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage usage = mxBean.getHeapMemoryUsage();
        // Each group is init/used/committed/max divided by 1,000,000, so the values are truncated
        // decimal megabytes, and an undefined max of -1 shows as 0.
        String ret = "Heap[" + usage.getInit()/1000000 + "/" + usage.getUsed()/1000000 + "/" + usage.getCommitted()/1000000 + "/" + usage.getMax()/1000000 + "/]";
        usage = mxBean.getNonHeapMemoryUsage();
        ret += ", Nonheap:[" + usage.getInit()/1000000 + "/" + usage.getUsed()/1000000 + "/" + usage.getCommitted()/1000000 + "/" + usage.getMax()/1000000 + "/]";
        return ret;
    }

    public static void start() {
        logger.info("Starting HealthMonitor...");
        new Thread(()-> {
            logger.info("HealthMonitor started.");
            try {
                // Ten samples at 1 s, then eighteen at 10 s, cover about the first three minutes
                // before the per-minute rate starts.
                for (int i = 0; i < 10; i++) {
                    logHealth();
                    Utils.sleep(1000);
                }
            } catch (Exception e) {
                logger.error("Problems with health monitor:", e);
            }
            try {
                for (int i = 0; i < 18; i++) {
                    logHealth();
                    Utils.sleep(10_000);
                }
            } catch (Exception e) {
                logger.error("Problems with health monitor:", e);
            }
            try {
                while (true) {
                    logHealth();
                    Utils.sleep(60_000);
                }
            } catch (Exception e) {
                logger.error("Problems with health monitor:", e);
            }
        }, "HealthMonitor").start();
    }

    private static void logHealth() throws Exception {
        // The load fraction is scaled by 100, so 0.125 logs as 12.5%.
        logger.info("Health: CPU: {}%, MEM: {}", clientAppCpuUsage() * 100, clientAppMemUsage());
    }
}
