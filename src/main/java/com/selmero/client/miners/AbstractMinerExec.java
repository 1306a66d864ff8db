package com.selmero.client.miners;

import com.selmero.client.config.Config;
import com.selmero.client.exetools.Exec;
import com.selmero.client.exetools.ExecProcess;
import com.selmero.common.model.Currency;
import com.selmero.common.model.MinerConfig;
import com.selmero.common.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMinerExec extends ExecProcess {

    public static final int TOTAL_HASHRATE = -1;

    public enum MinerType {
        CPU_X86,
        CPU_X64,
        GPU_AMD,
        GPU_NVIDIA,
        GPU_ANY,
        DISK;

        public boolean isCpu() {
            return this == CPU_X64 || this == CPU_X86;
        }

        public boolean isGpu() {
            return this == GPU_NVIDIA || this == GPU_AMD || this == GPU_ANY;
        }
    }

    /**
     * Returns NaN when s has no "H/s". Otherwise the number is read at the unit's position,
     * starting from index from. The multiplier depends on whether the whole string contains "MH/s"
     * or "KH/s"/"kH/s", not on the unit next to the number. For example, "12.5 kH/s" gives 12500.
     */
    public static double parseHashrate(String s, int from) {
        int idx = s.indexOf("H/s");
        if (idx < 0) {
            return Double.NaN;
        }
        double n = Utils.parseNumberAt(s, idx, false, from);
        if (s.contains("MH/s")) {
            return n * 1000_000;
        } else if (s.contains("KH/s") || s.contains("kH/s")) {
            return n * 1000;
        } else {
            return n;
        }
    }

    public abstract MinerDescriptor getMinerDescriptor();


    public abstract void setPowerPercents(int percents);

    protected MinerListener listener = new MinerListener();

    protected String proxyHost;
    protected int proxyPort;
    protected String userLogin;
    protected String passwd;

    public AbstractMinerExec(Exec exec) {
        super(exec);
    }

    /**
     * The port is offset per coin from Config, and XMR and XMRv8 share one offset. Any other coin
     * throws, so call this only for XMR, XMRv8, ETH or ZEC miners.
     */
    public void setServiceServer(String host, int port) {
        this.proxyHost = host;
        if (getMinerDescriptor().coin == Currency.XMR || getMinerDescriptor().coin == Currency.XMRv8) {
            this.proxyPort = port + Config.INST.getXmrPortOffset();
        } else if (getMinerDescriptor().coin == Currency.ETH) {
            this.proxyPort = port + Config.INST.getEthPortOffset();
        } else if (getMinerDescriptor().coin == Currency.ZEC) {
            this.proxyPort = port + Config.INST.getZecPortOffset();
        } else  {
            throw new RuntimeException("Unknown coin: "+ getMinerDescriptor().coin);
        }
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public void setLogin(String user, String pass) {
        this.setUserLogin(user);
        this.setPasswd(pass);
    }

    public abstract void run() throws IOException;

    public void setListener(MinerListener listener) {
        this.listener = listener;
    }

    protected MinerConfig createDefaultMinerConfig() {
        return new MinerConfig();
    }

    private MinerConfig minerConfig;

    /**
     * While no config is set, this builds a new default on every call without storing it, so
     * getMinerConfig still returns null.
     */
    public MinerConfig getMinerConfigOrDefault() {
        if (minerConfig == null) {
            return createDefaultMinerConfig();
        } else {
            return minerConfig;
        }
    }

    public MinerConfig getMinerConfig() {
        return minerConfig;
    }

    public void setMinerConfig(MinerConfig minerConfig) {
        this.minerConfig = minerConfig;
        getLogger().debug("setMinerConfig: "+ minerConfig);
    }

    /**
     * The base class has no further configs, so BenchmarkAll runs exactly one pass for such a
     * miner. A null return ends the config loop.
     */
    public MinerConfig getNextBenchMinerConfig() {
        return null;
    }

    /**
     * Every instance gets this one shared map from envVars, not a copy.
     */
    private static final Map<String, String> COMMON_VARS;
    static {
        COMMON_VARS = new HashMap<>();
        COMMON_VARS.put("GPU_FORCE_64BIT_PTR", "0");
        COMMON_VARS.put("GPU_MAX_HEAP_SIZE", "100");
        COMMON_VARS.put("GPU_USE_SYNC_OBJECTS", "1");
        COMMON_VARS.put("GPU_SINGLE_ALLOC_PERCENT", "100");
    }

    @Override
    protected Map<String, String> envVars() {
        return COMMON_VARS;
    }
}
