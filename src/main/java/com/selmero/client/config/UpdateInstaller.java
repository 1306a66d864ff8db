package com.selmero.client.config;

import com.selmero.client.ui.MainApp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateInstaller {
    private static final Logger logger = LoggerFactory.getLogger(UpdateInstaller.class);

    /**
     * Downloads the update into the user dir, then restarts the program once its window is hidden.
     */
    public static void installUpdate(String url, String fileName, String args) {
        // A download with the same file name replaces the earlier one.
        File target = new File(Config.INST.getUserDir(), fileName);
        logger.info("Downloading update " + url + " to " + target);
        try (InputStream is = new URL(url).openStream()) {
            Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            logger.error("Update download failed: " + url, e);
            // No restart is requested unless the download completed without an exception.
            return;
        }
        MainApp.INST.restartWhenMinimized();
    }
}
