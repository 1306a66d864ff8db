package com.selmero.client.logic;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * How much of the CPU and the GPUs to use: a fixed power, or a smart plan that depends on the machine's idle state.
 */
@JsonAutoDetect(isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class MiningPlan {

    /**
     * Share of the CPU and of the GPUs to use, 0..1
     */
    public static class Power {
        public double cpu;
        public double gpu;

        public Power() {
        }

        /**
         * One share for both, e.g. 0.5 means half the CPU and half of each GPU.
         */
        public Power(double all) {
            this(all, all);
        }

        public Power(double cpu, double gpu) {
            this.cpu = cpu;
            this.gpu = gpu;
        }

        public double getCpu() {
            return cpu;
        }

        /**
         * The index is ignored: every GPU gets the same share.
         */
        public double getGpu(int gpuIdx) {
            return gpu;
        }

        @Override
        public String toString() {
            return "Power{cpu=" + cpu + ", gpu=" + gpu + '}';
        }
    }

    public static class Smart {
        /**
         * PlanScheduler passes this to IdleDetector.
         */
        public int idleSeconds;
        public Power idlePower;
        public Power nonIdlePower;

        public Smart() {
        }

        public Smart(int idleSeconds, Power idlePower, Power nonIdlePower) {
            this.idleSeconds = idleSeconds;
            this.idlePower = idlePower;
            this.nonIdlePower = nonIdlePower;
        }

        @Override
        public String toString() {
            return "Smart{idleSeconds=" + idleSeconds + ", idlePower=" + idlePower + ", nonIdlePower=" + nonIdlePower + '}';
        }
    }

    // null when the plan is not smart
    public Smart smart;
    // the fixed power of a plan that is not smart
    public Power power;

    /**
     * No-argument constructor used for Jackson reading.
     */
    public MiningPlan() {
    }

    public MiningPlan(Smart smart) {
        this.smart = smart;
    }

    public MiningPlan(Power power) {
        this.power = power;
    }

    /**
     * The class-level JsonAutoDetect hides is-getters, so this is not written as a JSON property.
     */
    public boolean isSmart() {
        // A smart part takes precedence; power is then ignored.
        return smart != null;
    }

    @Override
    public String toString() {
        // Prints "null" when neither part is set.
        return isSmart() ? smart.toString() : String.valueOf(power);
    }
}
