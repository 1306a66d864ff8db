// Stand-in for the miner programs (xmr-stak, xmrig, ethminer, ewbf style) and the GPUs they drive, which can't be had
// here. Started through the scripts of stubs/miners with the arguments the miner classes give. It hashes (SHA-256)
// on its threads for the share of time that --power gives, prints its rate per device and in total the way the
// miner classes parse, and reports a share to the pool (host:port of -o) whenever a hash meets the difficulty.
package com.selmero.stubs.miner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class StandInMiner {
    private static final int DifficultyBits = 22;

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        boolean cpu = "cpu".equals(opts.getOrDefault("--device", "cpu"));
        int threads = Integer.parseInt(opts.getOrDefault("--threads", String.valueOf(cpu ? Math.max(1, Runtime.getRuntime().availableProcessors() / 2) : 1)));
        double power = Integer.parseInt(opts.getOrDefault("--power", "100")) / 100.0;
        String[] pool = opts.getOrDefault("-o", "localhost:0").split(":");

        AtomicLong[] counts = new AtomicLong[threads];
        AtomicLong sinceShare = new AtomicLong();
        Object shareLock = new Object();
        int[] shares = new int[2]; // accepted, all
        Socket socket = new Socket(pool[0], Integer.parseInt(pool[1]));
        PrintWriter toPool = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader fromPool = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        System.out.println("preparing 100%");

        for (int t = 0; t < threads; t++) {
            AtomicLong count = counts[t] = new AtomicLong();
            int seed = t;
            Thread worker = new Thread(() -> {
                try {
                    MessageDigest sha = MessageDigest.getInstance("SHA-256");
                    ByteBuffer nonce = ByteBuffer.allocate(12).putInt(seed);
                    long n = 0;
                    while (true) {
                        long slot = System.nanoTime();
                        // work for the power's share of each 100 ms, rest the remainder
                        while (System.nanoTime() - slot < power * 100_000_000L) {
                            nonce.putLong(4, n++);
                            byte[] hash = sha.digest(nonce.array());
                            count.incrementAndGet();
                            sinceShare.incrementAndGet();
                            // Unlike real miners, which hash the coin's own algorithm against a
                            // target the pool sends, this stub hashes SHA-256 against a fixed
                            // DifficultyBits target.
                            if ((ByteBuffer.wrap(hash).getInt() >>> (32 - DifficultyBits)) == 0) {
                                synchronized (shareLock) {
                                    // Real miners submit shares as Stratum JSON-RPC messages; this
                                    // stub sends one plain text line.
                                    toPool.println("share " + opts.get("-u") + " " + opts.get("-p") + " " + opts.get("--algo") + " " + sinceShare.getAndSet(0));
                                    String reply = fromPool.readLine();
                                    shares[1]++;
                                    if (reply != null && reply.startsWith("accepted")) shares[0]++;
                                    System.out.println((reply != null && reply.startsWith("accepted") ? "accepted" : "rejected")
                                            + " (" + shares[0] + "/" + shares[1] + ")" + (reply == null ? " timeout" : reply.replace("rejected", "")));
                                }
                            }
                        }
                        Thread.sleep((long) ((1 - power) * 100));
                    }
                } catch (Exception e) {
                    System.err.println("worker stopped: " + e);
                    System.exit(1);
                }
            });
            worker.setDaemon(true);
            worker.start();
        }

        String device = cpu ? "CPU" : "GPU";
        long last = System.nanoTime();
        long[] before = new long[threads];
        while (true) {
            Thread.sleep(2000);
            long now = System.nanoTime();
            double total = 0;
            for (int t = 0; t < threads; t++) {
                long c = counts[t].get();
                double rate = (c - before[t]) * 1e9 / (now - last);
                before[t] = c;
                total += rate;
                System.out.printf("%s %d: %.1f H/s%n", device, t, rate);
            }
            System.out.printf("Totals: %.1f H/s%n", total);
            last = now;
        }
    }
}
