package com.selmero.client.exetools;

import com.selmero.client.config.Config;

import java.io.File;

/**
 * A program of the miners folder (Config.getMinersDir)
 */
public class Exec {
    public final String program;

    public Exec(String program) {
        this.program = program;
    }

    public File getFile() {
        // The .exe suffix is added only on Windows.
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        // The path is made absolute so that ExecProcess always gets a non-null parent folder to
        // use as the working dir.
        return new File(Config.INST.getMinersDir(), windows ? program + ".exe" : program).getAbsoluteFile();
    }

    @Override
    public String toString() {
        return program;
    }
}
