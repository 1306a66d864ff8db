package com.selmero.client.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version and build data that Maven writes into build-info.properties.
 */
public class BuildInfo {
    public static String version;
    public static String versionMinor;
    public static String buildTime;
    public static String buildHash;

    static {
        Properties p = new Properties();
        // getResourceAsStream gives null when the file is absent, and Properties.load then throws
        // NullPointerException, which is caught below.
        try (InputStream is = BuildInfo.class.getResourceAsStream("/build-info.properties")) {
            p.load(is);
        } catch (IOException | NullPointerException e) {
            // not built by Maven: fields stay null
        }
        // An empty Properties returns null for every key, so a failed load leaves all four fields
        // null.
        version = p.getProperty("version");
        versionMinor = p.getProperty("versionMinor");
        buildTime = p.getProperty("buildTime");
        buildHash = p.getProperty("buildHash");
    }
}
