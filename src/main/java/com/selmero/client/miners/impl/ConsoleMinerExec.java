package com.selmero.client.miners.impl;

import com.selmero.client.exetools.Exec;
import com.selmero.client.miners.AbstractMinerExec;
import com.selmero.client.miners.MinerDescriptor;
import com.selmero.client.miners.MinerListener;
import com.selmero.common.model.MinerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A miner program driven by its command line, whose console lines tell its hashrates, shares and preparation.
 * The line parser is shared by all the miners.
 */
public abstract class ConsoleMinerExec extends AbstractMinerExec {
    private static final Pattern Device = Pattern.compile("\\b(?:GPU|CPU|gpu|cpu|thread|device)\\s*#?(\\d+)\\b:?");
    private static final Pattern Share = Pattern.compile("\\b(accepted|rejected) \\((\\d+)/(\\d+)\\)");
    // xmrig's "speed 10s/60s/15m 250.5 n/a n/a H/s": the rates follow the header, whose "15m" is no rate
    private static final Pattern SpeedHeader = Pattern.compile("\\bspeed \\S+");
    private static final Pattern Prepare = Pattern.compile("(?i)(?:prepar|generating dag).*?(\\d+)\\s*%");

    private final MinerDescriptor descriptor;
    private int powerPercents = 100;

    protected ConsoleMinerExec(String program, MinerDescriptor descriptor) {
        super(new Exec(program));
        this.descriptor = descriptor;
    }

    @Override
    public MinerDescriptor getMinerDescriptor() {
        return descriptor;
    }

    @Override
    public void setPowerPercents(int percents) {
        this.powerPercents = percents;
    }

    @Override
    public void run() throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(
                "-o", proxyHost + ":" + proxyPort, "-u", userLogin, "-p", passwd,
                "--algo", descriptor.coin.name(),
                "--device", descriptor.type.isCpu() ? "cpu" : descriptor.type.name().toLowerCase(),
                "--power", String.valueOf(powerPercents)));
        MinerConfig config = getMinerConfigOrDefault();
        if (config.threads != null && config.threads > 0) {
            args.addAll(Arrays.asList("--threads", config.threads.toString()));
        }
        if (config.rawIntensity != null && config.rawIntensity > 0) {
            args.addAll(Arrays.asList("--intensity", config.rawIntensity.toString()));
        }
        start(args);
    }

    @Override
    protected void onOutput(String line, boolean stdout) {
        listener.out(line, stdout);
        parseLine(line, listener);
    }

    @Override
    protected void onExit(int code) {
        listener.exited(code);
    }

    /**
     * Reads one console line of a miner: "GPU 0: 250.5 H/s" (a device), "Totals: 501.0 H/s" (all devices),
     * "accepted (5/5)", "rejected (4/5) low difficulty" (shares so far of all), "preparing 40%", "generating DAG 40%"
     */
    public static void parseLine(String line, MinerListener listener) {
        Matcher share = Share.matcher(line);
        if (share.find()) {
            boolean accepted = "accepted".equals(share.group(1));
            String l = line.toLowerCase();
            MinerListener.ShareStatus status = accepted ? MinerListener.ShareStatus.OK
                    : l.contains("low difficulty") ? MinerListener.ShareStatus.LowDifficulty
                    : l.contains("invalid") ? MinerListener.ShareStatus.InvalidShare
                    : l.contains("timeout") ? MinerListener.ShareStatus.ResponseTimeout
                    : MinerListener.ShareStatus.OtherRejected;
            listener.newShare(Integer.parseInt(share.group(2)), Integer.parseInt(share.group(3)), status);
            return;
        }
        Matcher prepare = Prepare.matcher(line);
        if (prepare.find()) {
            listener.prepareProgress(Integer.parseInt(prepare.group(1)));
            return;
        }
        Matcher device = Device.matcher(line);
        boolean hasDevice = device.find();
        Matcher header = SpeedHeader.matcher(line);
        double rate = parseHashrate(line, header.find() ? header.end() : hasDevice ? device.end() : 0);
        if (!Double.isNaN(rate)) {
            listener.submitHashrate(hasDevice ? Integer.parseInt(device.group(1)) : TOTAL_HASHRATE, rate);
        }
    }
}
