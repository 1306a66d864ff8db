package com.selmero.client.miners;

/**
 * Every method body is empty, so calling any of them on a plain instance has no effect.
 */
public class MinerListener {
    /**
     * Values passed as the status argument of newShare.
     */
    public enum ShareStatus {
        OK,
        InvalidShare,
        LowDifficulty,
        ResponseTimeout,
        OtherRejected,
    }

    public void out(String line, boolean stdout) {
    }

    public void addCpuInfo(int gpuNum, String info) {
    }

    public void prepareProgress(int percents) {
    }

    public void newShare(int accepted, int of, ShareStatus status) {
    }

    public void submitHashrate(int gpuNum, double hashesPerSec) {
    }

    public void exited(int code) {
    }
}
