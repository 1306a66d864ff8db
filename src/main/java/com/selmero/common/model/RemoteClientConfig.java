package com.selmero.common.model;

public class RemoteClientConfig {
    public RemoteClientConfig() {
    }

    public RemoteClientConfig(boolean powerOffInvisible, double benchmarkResultMultiplier) {
        this.powerOffInvisible = powerOffInvisible;
        this.benchmarkResultMultiplier = benchmarkResultMultiplier;
    }

    /**
     * Field initializers run before the two-argument constructor body, so its arguments replace
     * these defaults.
     */
    public boolean powerOffInvisible = false;
    public double benchmarkResultMultiplier = 1.0;

    @Override
    public String toString() {
        return "RemoteClientConfig{" +
                "powerOffInvisible=" + powerOffInvisible +
                ", benchmarkResultMultiplier=" + benchmarkResultMultiplier +
                '}';
    }
}
