package com.selmero.common.model;

import java.util.Map;
import java.util.Objects;

/**
 * Every field may be null. The no-arg constructor leaves all four fields null.
 */
public class MinerConfig {
    public Integer threads;
    public Integer rawIntensity;
    public Integer jobSize;
    public Map<String, String> otherOptions;

    public MinerConfig() {
    }

    /**
     * Unused fields are set to 0, not null. Such a config does not equal one with the same threads
     * and null intensity and job size.
     */
    public MinerConfig(int threads) {
        this.threads = threads;
        rawIntensity = 0;
        jobSize = 0;
    }

    /**
     * threads is 0 here, not null.
     */
    public MinerConfig(int rawIntensity, int jobSize) {
        this.threads = 0;
        this.rawIntensity = rawIntensity;
        this.jobSize = jobSize;
    }

    public MinerConfig(Integer threads, Integer rawIntensity, Integer jobSize) {
        this.threads = threads;
        this.rawIntensity = rawIntensity;
        this.jobSize = jobSize;
    }

    @Override
    public String toString() {
        return "MinerConfig{" +
                "threads=" + threads +
                ", rawIntensity=" + rawIntensity +
                ", jobSize=" + jobSize +
                ", otherOptions=" + otherOptions +
                '}';
    }

    /**
     * All four fields are compared null-safely. hashCode uses the same fields, so keep the two in
     * step.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MinerConfig)) return false;

        MinerConfig that = (MinerConfig) o;

        if (threads != null ? !threads.equals(that.threads) : that.threads != null) return false;
        if (rawIntensity != null ? !rawIntensity.equals(that.rawIntensity) : that.rawIntensity != null) return false;
        if (jobSize != null ? !jobSize.equals(that.jobSize) : that.jobSize != null) return false;
        return otherOptions != null ? otherOptions.equals(that.otherOptions) : that.otherOptions == null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(threads, rawIntensity, jobSize, otherOptions);
    }
}
