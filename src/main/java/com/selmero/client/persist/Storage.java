/*
 * Keeps one cached Root that is loaded lazily from config.json in the user directory and written
 * back as indented JSON. The first get() runs load, which checks the stored version, upgrades
 * older files step by step, drops miner results for unknown miners and rewrites the file. Public
 * methods synchronize on the instance, so save(Consumer) reads, changes and writes under one lock.
 * Read and write failures are logged and are not thrown.
 */
package com.selmero.client.persist;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.selmero.client.config.Config;
import com.selmero.client.logic.WorldManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Storage {
    private static final Logger logger = LoggerFactory.getLogger(Storage.class);

    private Root cur;
    private File storageFile = new File(Config.INST.getUserDir(), "config.json");

    public Storage() {
        logger.info("Storage at path " + storageFile);
    }

    /**
     * A missing file gives a default Root that is not written yet. Any failure while parsing,
     * upgrading or validating also falls back to a default, so the bad file stays until the next
     * save overwrites it.
     */
    protected Root load() {
        if (!storageFile.canRead()) {
            logger.info("No config at path " + storageFile);
            return new Root();
        }
        try {
            logger.info("Reading config from " + storageFile);
            Root ret = convertVersion(storageFile);
            ret = validate(ret);
            save(ret);
            return ret;
        } catch (Exception e) {
            logger.error("Can't read config", e);
            return new Root();
        }
    }

    /**
     * Write errors are only logged, so callers cannot tell whether the file changed.
     */
    protected void save(Root root) {
        try {
            new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValue(storageFile, root);
        } catch (IOException e) {
            logger.error("Can't write config", e);
        }
    }

    public synchronized Root get() {
        if (cur != null) return cur;
        else {
            return (cur = load());
        }
    }

    /**
     * The consumer edits the cached Root, which is loaded first if needed, and the result is
     * written straight away.
     */
    public synchronized void save(Consumer<Root> consumer) {
        consumer.accept(get());
        save();
    }

    public synchronized void save() {
        // Nothing is written before the first get or setJson, so a store that was never loaded
        // leaves the file untouched.
        if (cur != null) {
            save(cur);
        }
    }

    public synchronized String getJson() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(get());
    }

    /**
     * Replaces the cached Root with the parsed JSON without the version upgrade or miner check
     * that load applies. A parse error throws before cur changes.
     */
    public synchronized void setJson(String jsonConfig) throws IOException {
        cur = new ObjectMapper().readValue(jsonConfig, Root.class);
        save();
    }

    private Root convertVersion(File configFile) throws IOException {
        JsonNode jsonNode = new ObjectMapper().readTree(configFile);
        JsonNode version = jsonNode.get("version");
        if (version == null) {
            logger.error("'version' property not found in config file " + configFile + ". Fallback to default config");
            return new Root();
        }
        // A version that is not a number becomes -1, which falls into every upgrade step.
        int ver = version.asInt(-1);
        if (ver != Root.CurVersion) {
            logger.warn("Saved version doesn't match current: " + ver + " != " + Root.CurVersion + " Trying to transform...");
            Root root = transformVersion(ver, configFile);
            if (root == null) {
                logger.warn("Unable to upgrade stored config, returning default");
                root = new Root();
            }
            return root;
        } else {
            return new ObjectMapper().readValue(configFile, Root.class);
        }
    }

    private Root validate(Root root) {
        // One unknown miner id clears the whole result list, not just that entry. An empty list
        // passes unchanged.
        for (MinerResult result : root.minerResults) {
            if (WorldManager.getInstance().getMinerRepo().getDescriptorById(result.minerId) == null) {
                logger.warn("Can't find miner from results: " + result.minerId + ", resetting miner results");
                root.minerResults = new ArrayList<>();
                break;
            }
        }
        return root;
    }

    private Root transformVersion(int oldVer, File savedRoot) throws IOException {
        Root root = null;
        // The steps are cumulative: a version 2 file passes through all three blocks. A version
        // above CurVersion matches none, so root stays null and the caller uses defaults.
        if (oldVer < 3) {
            root = new ObjectMapper().readValue(savedRoot, Root.class);
            root.proxies = new ArrayList<>(Config.INST.getInitialProxies());
        }
        if (oldVer < 4) {
            if (root == null) root = new ObjectMapper().readValue(savedRoot, Root.class);
            for (MinerResult oldResult : root.minerResults) {
                // The v3 AMD pattern must be tested before the general /GPU_AMD/XMR one, because
                // any id matching the first also contains the second.
                if (oldResult.minerId.contains("3/GPU_AMD/XMR")) {
                    oldResult.minerId = "XmrCl.v3/GPU_AMD/XMR";
                } else if (oldResult.minerId.contains("/GPU_AMD/XMR")) {
                    oldResult.minerId = "XmrCl/GPU_AMD/XMR";
                } else if (oldResult.minerId.contains("/CPU_X64/XMR")) {
                    oldResult.minerId = "XmrCl/CPU_X64/XMR";
                } else if (oldResult.minerId.contains("/GPU_NVIDIA/XMR")) {
                    oldResult.minerId = "XmrCuda/GPU_NVIDIA/XMR";
                } else if (oldResult.minerId.contains("/GPU_NVIDIA/ETH")) {
                    oldResult.minerId = "Eth/GPU_NVIDIA/ETH";
                } else if (oldResult.minerId.contains("/GPU_AMD/ETH")) {
                    oldResult.minerId = "Eth/GPU_AMD/ETH";
                }
            }
        }
        if (oldVer < 5) {
            if (root == null) root = new ObjectMapper().readValue(savedRoot, Root.class);
        }


        if (root != null) {
            root.version = Root.CurVersion;
        }

        return root;
    }

}
