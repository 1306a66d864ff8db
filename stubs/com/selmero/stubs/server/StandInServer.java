// Stand-in for the Computta server, a server that commands its clients and can't be had here.
// It speaks the client's protocol (line-based JSON-RPC 2.0 over TCP, named params, typed errors) with the project's
// own common.net and JsonRpcHandler classes, and takes miners' shares on the pool ports (service port + coin offset;
// + 100 for benchmarks, which earn nothing). Start: see README.
package com.selmero.stubs.server;

import com.selmero.client.config.Config;
import com.selmero.common.model.CoinData;
import com.selmero.common.model.Currency;
import com.selmero.common.model.NoGpuAdvice;
import com.selmero.common.model.Rates;
import com.selmero.common.model.RemoteClientConfig;
import com.selmero.common.model.exceptions.IncorrectPasswordException;
import com.selmero.common.model.exceptions.NoSuchUserException;
import com.selmero.common.net.Const;
import com.selmero.common.net.Session;
import com.selmero.common.net.TcpTextChannel;
import com.selmero.common.net.TcpTextChannelInitializer;
import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;
import com.selmero.common.net.service.ServiceServerIfc;
import com.selmero.common.sec.PasswordHasher;
import com.selmero.common.util.JsonRpcHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Future;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Hex;

public class StandInServer {
    private static final Logger logger = LoggerFactory.getLogger(StandInServer.class);

    public final int port;
    public final Map<String, String> passwords = new ConcurrentHashMap<>();   // email -> plain password
    final Map<String, Double> balances = new ConcurrentHashMap<>();    // email -> BTC
    final List<ServerSession> sessions = new CopyOnWriteArrayList<>();
    private final List<String> clientLogs = new CopyOnWriteArrayList<>();
    final CoinData coinData = new CoinData();
    private final ScheduledExecutorService statusPusher = Executors.newSingleThreadScheduledExecutor();
    private final List<ServerSocket> poolSockets = new ArrayList<>();
    private EventLoopGroup group;

    public StandInServer(int port) {
        this.port = port;
        // block reward, block difficulty, BTC per coin unit
        coinData.addCoin(Currency.XMR, 4.0, 5.0e10, 0.02)
                .addCoin(Currency.XMRv8, 4.0, 5.0e10, 0.02)
                .addCoin(Currency.ETH, 3.0, 3.0e15, 0.07)
                .addCoin(Currency.ZEC, 10.0, 2.0e8, 0.03)
                .addCoin(Currency.USD, 0, 1, 1.0 / 8000)
                .addCoin(Currency.RUR, 0, 1, 1.0 / 500000);
    }

    public StandInServer start(long statusPeriodMillis) throws Exception {
        group = new NioEventLoopGroup(2);
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new TcpTextChannelInitializer() {
                    @Override
                    protected TcpTextChannel createChannel(NioSocketChannel ch) {
                        TcpTextChannel channel = new TcpTextChannel(ch);
                        channel.setSession(new ServerSession(channel));
                        return channel;
                    }
                }).bind(InetAddress.getLoopbackAddress(), port).sync();
        for (int offset : new int[]{Const.CryptonightPortOffset, Const.EthPortOffset, Const.EquihashPortOffset}) {
            startPool(port + offset, true);
            startPool(port + Const.BenchmarkPortsOffset + offset, false);
        }
        statusPusher.scheduleAtFixedRate(this::pushStatus, statusPeriodMillis, statusPeriodMillis, TimeUnit.MILLISECONDS);
        logger.info("Stand-in Computta server listens on port " + port);
        return this;
    }

    public void stop() throws Exception {
        statusPusher.shutdownNow();
        for (ServerSocket s : poolSockets) s.close();
        group.shutdownGracefully().sync();
    }

    public List<String> clientLogs() {
        return clientLogs;
    }

    public List<String> sessionIds() {
        return sessions.stream().map(s -> s.sessionId).collect(Collectors.toList());
    }

    static String passSettings(String email) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
        return Hex.toHexString(d).substring(0, PasswordHasher.SettingsLength);
    }

    /**
     * Each status: the user's sessions are its workers, the other users' sessions its friends
     */
    void pushStatus() {
        try {
            Map<ServerSession, Double> earned = new ConcurrentHashMap<>();
            for (ServerSession s : sessions) earned.put(s, s.takeEarned());
            for (ServerSession s : sessions) {
                if (s.email == null) continue;
                List<ClientWorkerDataUpdate> workers = new ArrayList<>();
                ServiceClientIfc.FriendsUpdate friends = new ServiceClientIfc.FriendsUpdate();
                for (ServerSession other : sessions) {
                    if (s.email.equals(other.email)) {
                        ClientWorkerDataUpdate w = new ClientWorkerDataUpdate();
                        w.machineId = other.deviceId;
                        w.computerName = other.computerName;
                        w.ipAddress = other.getClientIp();
                        w.btcEarned = earned.get(other);
                        workers.add(w);
                    } else if (other.email != null) {
                        friends.friendsOnline++;
                        friends.btcFriendsEarned += earned.get(other);
                    }
                }
                s.client.submitStatus(workers, s.takeShares(), friends, balances.getOrDefault(s.email, 0d));
            }
        } catch (Throwable t) {
            logger.error("Status push failed", t);
        }
    }

    /**
     * Pool port: a miner sends "share <login> <pass> <coin> <hashes>" lines, pass being "<sessionId>/<1 = CPU, 2 = GPU>"
     */
    private void startPool(int poolPort, boolean earning) throws Exception {
        ServerSocket serverSocket = new ServerSocket(poolPort, 50, InetAddress.getLoopbackAddress());
        poolSockets.add(serverSocket);
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> servePool(socket, earning), "pool-" + poolPort).start();
                } catch (Exception e) {
                    logger.debug("Pool " + poolPort + " closed: " + e);
                }
            }
        }, "pool-accept-" + poolPort);
        t.setDaemon(true);
        t.start();
    }

    private void servePool(Socket socket, boolean earning) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                out.println(share(line.trim().split("\\s+"), earning));
            }
        } catch (Exception e) {
            logger.debug("Pool connection closed: " + e);
        }
    }

    public String share(String[] p, boolean earning) {
        if (p.length != 5 || !"share".equals(p[0])) return "rejected invalid";
        Currency coin = Currency.fromTicker(p[3]);
        if (coin == null || !coinData.blockReward.containsKey(coin)) return "rejected unknown coin";
        String[] pass = p[2].split("/");
        ServerSession session = sessions.stream().filter(x -> pass[0].equals(x.sessionId) && p[1].equals(x.email)).findFirst().orElse(null);
        if (!earning) return "accepted";
        if (session == null) return "rejected unknown session";
        double btc = Double.parseDouble(p[4]) * new Rates(coinData).hashCost(coin, Currency.BTC);
        balances.merge(session.email, btc, Double::sum);
        session.addShare("1".equals(pass.length > 1 ? pass[1] : "") ? 1 : 2, btc);
        return "accepted";
    }

    /**
     * Operator command typed on standard input, sent to every connected client
     */
    public void command(String line) {
        String[] p = line.trim().split("\\s+");
        for (ServerSession s : sessions) {
            try {
                switch (p[0]) {
                    case "proxies":
                        s.client.setProxies(Arrays.asList(p[1].split(",")));
                        break;
                    case "selector":
                        s.client.setProxySelector(p[1], Arrays.asList(p[2].split(",")), false);
                        break;
                    case "loglevel":
                        s.client.setLogLevels(Arrays.asList(p[1]), Arrays.asList(p[2]));
                        break;
                    default:
                        logger.warn("Unknown command: " + line);
                        return;
                }
            } catch (Exception e) {
                logger.error("Command failed: " + line, e);
            }
        }
    }

    class ServerSession extends Session implements ServiceServerIfc {
        ServiceClientIfc client;
        String email, deviceId, computerName, sessionId;
        private double earned;
        private List<ServiceClientIfc.MinedShare> shares = new ArrayList<>();

        ServerSession(TcpTextChannel channel) {
            super(channel);
        }

        @Override
        protected JsonRpcHandler initImpl() {
            JsonRpcHandler handler = new JsonRpcHandler(channel::send, e -> logger.warn("Client error: " + e));
            handler.addServer(ServiceServerIfc.class, this);
            client = handler.createClient(ServiceClientIfc.class);
            sessions.add(this);
            return handler;
        }

        @Override
        public void onMessage(String msg) {
            jsonRpcHandler.handleMessage(msg);
        }

        @Override
        public void onDisconnectImpl() {
            sessions.remove(this);
        }

        synchronized void addShare(int minerType, double btc) {
            ServiceClientIfc.MinedShare share = new ServiceClientIfc.MinedShare();
            share.minerType = minerType;
            share.btcCost = btc;
            shares.add(share);
            earned += btc;
        }

        synchronized List<ServiceClientIfc.MinedShare> takeShares() {
            List<ServiceClientIfc.MinedShare> ret = shares;
            shares = new ArrayList<>();
            return ret;
        }

        synchronized double takeEarned() {
            double ret = earned;
            earned = 0;
            return ret;
        }

        @Override
        public Future<String> handshake(String version) {
            logger.info("Handshake of client version " + version);
            client.setCoinData(coinData);
            client.setRemoteClientConfig(new RemoteClientConfig());
            return JsonRpcHandler.wrap("stand-in");
        }

        @Override
        public Future<String> getPassSettings(String email) {
            if (!passwords.containsKey(email)) throw new NoSuchUserException();
            try {
                return JsonRpcHandler.wrap(passSettings(email));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Future<String> login(String version, String email, String passHash, String deviceId, Long installTime,
                                    String mac, long programStartTime, String computerName, String versionMinor) {
            String password = passwords.get(email);
            if (password == null) throw new NoSuchUserException();
            try {
                if (!new PasswordHasher().encrypt(password, passSettings(email)).equals(passHash))
                    throw new IncorrectPasswordException();
            } catch (IncorrectPasswordException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            this.email = email;
            this.deviceId = deviceId;
            this.computerName = computerName;
            this.sessionId = UUID.randomUUID().toString();
            logger.info("Logged in: " + email + " from " + deviceId);
            return JsonRpcHandler.wrap(sessionId);
        }

        @Override
        public void clientLog(String level, String loggerName, String message) {
            clientLogs.add(level + " " + loggerName + " " + message);
            logger.info("client log: " + level + " " + loggerName + " " + message);
        }

        @Override
        public NoGpuAdvice getNoGpuAdvice(Map<String, List<String>> videoAdapters, String language, String country) {
            String adapters = videoAdapters == null || videoAdapters.get("Caption") == null ? "none"
                    : String.join(", ", videoAdapters.get("Caption"));
            return new NoGpuAdvice()
                    .addLabels("Video adapters found (" + language + "_" + country + "): " + adapters + ".",
                            "A gaming video card would earn about " + String.format("%.8f",
                                    1e3 * 86400 * new Rates(coinData).hashCost(Currency.XMR, Currency.BTC)) + " BTC a day.")
                    .addHyperlink("Which cards fit", "http://localhost/faq/gpu");
        }
    }

    /**
     * Arguments: [--port N] [--user email:password ...] [--status-seconds N]; then operator commands on stdin:
     * "proxies host:port,...", "selector SimpleProxySelector host:port,...", "loglevel com.selmero DEBUG"
     */
    public static void main(String[] args) throws Exception {
        String first = Config.INST.getInitialProxies().get(0);
        int port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
        long statusSeconds = 5;
        List<String> users = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
            if ("--user".equals(args[i])) users.add(args[i + 1]);
            if ("--status-seconds".equals(args[i])) statusSeconds = Long.parseLong(args[i + 1]);
        }
        StandInServer server = new StandInServer(port);
        for (String u : users) server.passwords.put(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1));
        server.start(statusSeconds * 1000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) server.command(line);
        }
        new java.util.concurrent.CountDownLatch(1).await();
    }
}
