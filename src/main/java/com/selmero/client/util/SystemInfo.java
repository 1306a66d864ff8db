package com.selmero.client.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfo {
    private static final Logger logger = LoggerFactory.getLogger(SystemInfo.class);

    private static Map<String,String> osInfo;

    /**
     * The first line of the wmic output is the column header and is skipped. Fewer than two lines
     * means there are no adapter names, which is an error. The returned list is a subList view of
     * out.
     */
    public static List<String> getGpuNames() throws UtilsException {
        List<String> out = ClientUtils.getWmicInfo("path", "Win32_VideoController", "get", "Name");
        if (out.size() < 2) {
            throw new UtilsException("No out: " + out);
        }
        return out.subList(1, out.size());
    }

    /**
     * The result is computed once and cached, including the empty map from a failure, so a failed
     * query is never retried. The method is synchronized so concurrent first callers run only one
     * wmic query.
     */
    public synchronized static Map<String, String> getOSInfo() {
        if (osInfo != null)
            return osInfo;
        try {
            Map<String, List<String>> map = ClientUtils.getWmicList("os", "get");
            // Only the listed OS properties are kept.
            osInfo = ClientUtils.select(ClientUtils.submap(map, new String[]{"BuildNumber", "CSName", "Caption", "LastBootUpTime", "OSArchitecture", "OSType", "Version"}), 0);
        } catch (Throwable t) {
            logger.error("Couldn't get OS info", t);
            // Any Throwable, errors included, leaves an empty map cached.
            osInfo = Collections.emptyMap();
        }
        return osInfo;
    }

    /**
     * Failures are logged and return an empty map, so callers cannot tell a failed query from one
     * that returned no data.
     */
    public static Map<String, List<String>> getVideoAdaptersInfo() {
        try {
            Map<String, List<String>> map = ClientUtils.getWmicList("path", "Win32_VideoController", "get");
            return ClientUtils.submap(map, new String[]{
                    "AdapterCompatibility",
                    "AdapterDACType",
                    "AdapterRAM",
                    "Availability",
                    "Caption",
                    "Description",
                    "DriverDate",
                    "DriverVersion",
                    "LastErrorCode",
                    "Name",
                    "Status",
                    "StatusInfo",
                    "SystemName",
                    "VideoArchitecture",
                    "VideoMemoryType",
                    "VideoProcessor"
            });
        } catch (Throwable t) {
            logger.error("Couldn't get OS info", t);
            return Collections.emptyMap();
        }
    }

    /**
     * Same rule: any failure gives an empty map instead of an exception.
     */
    public static Map<String, List<String>> getProcessorsInfo() {
        try {
            Map<String, List<String>> map = ClientUtils.getWmicList("cpu", "get");
            return ClientUtils.submap(map, new String[]{"AddressWidth", "Architecture", "Caption", "CpuStatus", "CurrentClockSpeed", "Description", "Family", "L2CacheSize", "L3CacheSize",
                    "Manufacturer", "MaxClockSpeed", "Name", "NumberOfCores", "NumberOfLogicalProcessors", "ProcessorId", "ProcessorType"});
        } catch (Throwable t) {
            logger.error("Couldn't get OS info", t);
            return Collections.emptyMap();
        }
    }

    /**
     * Same range as the health monitor's reading: 0.0 to 1.0, or negative when unavailable.
     */
    public static double clientAppCpuUsage() throws Exception {
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        return ((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean).getProcessCpuLoad();
    }
}
