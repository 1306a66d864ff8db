package com.selmero.client.logic;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmero.common.util.time.TimeInterval;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The default mining plan and the plans that override it inside time intervals of the day.
 */
public class PlanSchedule {
    public MiningPlan defaultPlan;
    // time interval of the day as TimeInterval.parse reads it (e.g. "9:00-18:00") -> plan in force inside it
    public Map<String, MiningPlan> schedulePlans = new LinkedHashMap<>();

    public PlanSchedule() {
    }

    public PlanSchedule(double power) {
        this(new MiningPlan(new MiningPlan.Power(power)));
    }

    public PlanSchedule(MiningPlan defaultPlan) {
        this.defaultPlan = defaultPlan;
    }

    /**
     * JsonIgnore keeps these derived values out of the stored JSON.
     */
    @JsonIgnore
    public boolean isSmart() {
        // Throws NullPointerException when defaultPlan is null.
        return defaultPlan.isSmart();
    }

    @JsonIgnore
    public double getSimplePower() {
        // Only for a non-smart default plan; a smart one has a null power. It reports the CPU
        // share.
        return defaultPlan.power.getCpu();
    }

    /**
     * The plan in force at the given time
     */
    public MiningPlan getPlanAt(long time) {
        // The first matching interval in insertion order wins, so the order of entries settles
        // overlaps. Keys are parsed again on every call.
        for (Map.Entry<String, MiningPlan> entry : schedulePlans.entrySet()) {
            if (TimeInterval.parse(entry.getKey()).contains(time)) {
                return entry.getValue();
            }
        }
        // Times outside every interval use the default plan.
        return defaultPlan;
    }

    @Override
    public String toString() {
        return "PlanSchedule{defaultPlan=" + defaultPlan + ", schedulePlans=" + schedulePlans + '}';
    }
}
