package com.selmero.client.config;

import com.selmero.client.util.ClientUtils;
import com.selmero.common.model.Currency;
import com.selmero.common.net.Const;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client settings: a system property of the same name overrides each default of computta.properties.
 */
public class Config {
    private static final Logger logger = LoggerFactory.getLogger(Config.class);

    /**
     * Created eagerly, so computta.properties is read once, when the class loads.
     */
    public static final Config INST = new Config();

    private final Properties defaults = new Properties();
    private String computerId;

    private Config() {
        // If the resource is missing, load throws NullPointerException. The defaults then stay
        // empty, and each setting comes only from a system property or is null.
        try (InputStream is = Config.class.getResourceAsStream("/computta.properties")) {
            defaults.load(is);
        } catch (IOException | NullPointerException e) {
            logger.error("Can't read computta.properties", e);
        }
    }

    /**
     * The system property wins. The file value is only the fallback, and the result is null when
     * neither is set.
     */
    private String get(String name) {
        return System.getProperty(name, defaults.getProperty(name));
    }

    /**
     * An unset value, or anything other than "true" (case ignored), reads as false.
     */
    private boolean isSet(String name) {
        return Boolean.parseBoolean(get(name));
    }

    public File getUserDir() {
        String dir = get("computta.userDir");
        // An unset or empty setting falls back to .computta in the home dir. mkdirs runs on every
        // call and its result is ignored, so an existing dir is fine.
        File ret = dir == null || dir.isEmpty() ? new File(System.getProperty("user.home"), ".computta") : new File(dir);
        ret.mkdirs();
        return ret;
    }

    public File getMinersDir() {
        // Throws NullPointerException when neither a system property nor the file sets this.
        return new File(get("computta.minersDir"));
    }

    public List<String> getInitialProxies() {
        // Throws when unset. "a,b" gives two entries, and an empty value gives one empty entry.
        // The returned list has a fixed size.
        return Arrays.asList(get("computta.proxies").split(","));
    }

    /**
     * Read once and cached. The lock keeps concurrent first calls from reading the id twice.
     */
    public synchronized String getComputerId() {
        if (computerId == null) {
            try {
                computerId = System.getProperty("os.name").startsWith("Windows")
                        ? ClientUtils.getWmicList("csproduct", "get", "UUID").get("UUID").get(0).trim()
                        : new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.UTF_8).trim();
            } catch (Exception e) {
                logger.warn("Can't get the computer id", e);
                // Any failure, including an empty wmic result or a missing machine-id file, caches
                // "NA" for the rest of the run. WorldManager.getDeviceId tests for this exact
                // value.
                computerId = "NA";
            }
        }
        return computerId;
    }

    public String getDefaultLogin() {
        return get("computta.defaultLogin");
    }

    public Currency getNativeCurrency() {
        // Only the RU country of the JVM default locale maps to RUR. Every other country gets USD.
        return "RU".equals(Locale.getDefault().getCountry()) ? Currency.RUR : Currency.USD;
    }

    public boolean isDevelop() {
        return isSet("computta.develop");
    }

    public boolean isAdminMode() {
        return isSet("computta.adminMode");
    }

    public boolean isHideEmail() {
        return isSet("computta.hideEmail");
    }

    public boolean isHideBalance() {
        return isSet("computta.hideBalance");
    }

    public int getXmrPortOffset() {
        return Const.CryptonightPortOffset;
    }

    public int getEthPortOffset() {
        return Const.EthPortOffset;
    }

    public int getZecPortOffset() {
        return Const.EquihashPortOffset;
    }
}
