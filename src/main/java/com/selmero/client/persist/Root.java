/*
 * Holds the whole persisted client state as public fields that Jackson maps to and from the config
 * JSON written by Storage. Unknown properties are ignored on read, and version starts at
 * CurVersion, so a fresh instance needs no upgrade.
 */
package com.selmero.client.persist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmero.client.config.Config;
import com.selmero.client.logic.MiningPlan;
import com.selmero.client.logic.PlanSchedule;
import com.selmero.common.model.Currency;
import com.selmero.common.model.RemoteClientConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Root {
    public static final int CurVersion = 5;
    public static final int CurBenchmarkVersion = 3;
    public int version = CurVersion;

    public Integer benchVersion = null;
    public List<MinerResult> minerResults = new ArrayList<>();
    public MinerDesc benchStarted;
    public List<MinerDesc> benchExcludeMiners = new ArrayList<>();

    /**
     * Seeded from the configured initial proxies into a new mutable list.
     */
    public List<String> proxies = new ArrayList<>(Config.INST.getInitialProxies());
    public String proxySelector;
    public Object proxySelectorConfig;

    /**
     * The first Smart argument is five minutes in seconds: 5 * 60000 / 1000 = 300.
     */
    public PlanSchedule smartMiningPlan = new PlanSchedule(new MiningPlan(new MiningPlan.Smart(
            (int)(5 * DateUtils.MILLIS_PER_MINUTE / DateUtils.MILLIS_PER_SECOND),
            new MiningPlan.Power(0.9),
            new MiningPlan.Power(0.2, 0d)
    )));
    /**
     * Starts as the same PlanSchedule instance as smartMiningPlan, not a copy.
     */
    public PlanSchedule miningPlan = smartMiningPlan;
    public RemoteClientConfig remoteClientConfig = new RemoteClientConfig();

    public String userEmail;
    public String passHash;
    public String deviceId;
    public Long installTime;
    public Boolean minimizedTrayNotificationShown;
    public Currency nativeCurrency;

    public List<String> noIdlePrograms = new ArrayList<>();
    public String lastFileDir;
    public int v8BenchCount = 0;
    public String v8MineAlgo;
}
