/*
 * Keeps one Netty TCP connection to a service proxy, runs its handshake and logs the user in.
 * initConnectAsync starts a thread that waits, then runs initConnect: a blocking connect of up to
 * 15 s, a wait for session init, publishing currentProxy, and a login with stored credentials. The
 * channel initializer builds the session, and the session's disconnect callback clears state,
 * takes the next proxy from the ProxySelector and schedules a reconnect at once or after 15 s.
 * JavaFX properties expose this state to listeners. setProxySelector has to run before any
 * connect, because connect and the callbacks use proxySelector and curProxy.
 */
package com.selmero.client.net;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.selmero.client.config.BuildInfo;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.util.SystemInfo;
import com.selmero.common.model.exceptions.AuthenticateException;
import com.selmero.common.net.TcpTextChannel;
import com.selmero.common.net.TcpTextChannelInitializer;
import com.selmero.common.sec.PasswordHasher;
import com.selmero.common.util.AsyncUtils;
import com.selmero.common.util.Utils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.DefaultMessageSizeEstimator;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Future;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Hex;

public class Service {
    private static final Logger logger = LoggerFactory.getLogger(Service.class);

    // timeout for connection from client side
    private static final long ReconnectTimeout = 15 * 1000;

    /**
     * Set only after connect and session init succeed, and cleared on disconnect; the connected
     * property follows whether it is non-null.
     */
    public final ObjectProperty<URI> currentProxy = new SimpleObjectProperty<>();
    public final BooleanProperty connected = new SimpleBooleanProperty();
    public final BooleanProperty handshakeComplete = new SimpleBooleanProperty();
    public final StringProperty sessionId = new SimpleStringProperty();
    public final BooleanProperty serviceReady = new SimpleBooleanProperty();
    /**
     * Replaced by each initConnectAsync call, so it holds the future of the latest connection
     * attempt only.
     */
    public final ObjectProperty<ListenableFuture<Boolean>> connectionResult = new SimpleObjectProperty<>();

    private EventLoopGroup workerGroup;
    private ClientServiceSession session;
    private URI curProxy;
    private ProxySelector proxySelector;
    /**
     * Raised by setProxySelector when the proxy changes, and read and reset by onDisconnect to
     * choose a zero reconnect delay.
     */
    boolean nextConnectImmediately;

    public Service() {
        // Because connected is bound, it can't be set directly; it turns false whenever
        // currentProxy is cleared, and the listener then resets handshakeComplete.
        connected.bind(currentProxy.isNotNull());
        connected.addListener((observable, oldValue, newValue) -> {
            if (!newValue) handshakeComplete.set(false);
        });

        // serviceReady is true only while the handshake is done, a proxy is published and a login
        // has stored a session id.
        serviceReady.bind(handshakeComplete.and(connected).and(sessionId.isNotNull()));
    }

    public void setProxySelector(ProxySelector proxySelector) {
        this.proxySelector = proxySelector;

        // if new selector suggests different proxy now - drop current session
        URI proxy = proxySelector.peekNextProxy();
        // On the first call curProxy is null, so this branch is taken. With no open session the
        // drop does nothing and only curProxy changes; with a session, the disconnect that follows
        // reconnects with no delay.
        if (!proxy.equals(getCurProxy())) {
            nextConnectImmediately = true;
            curProxy = proxy;
            dropCurrentSession();
        } else {
            proxySelector.getNextProxy(); // consume the peeked proxy
        }
    }

    public URI getCurProxy() {
        return curProxy;
    }

    /**
     * Synchronized, and session is assigned by clientChannelInitializer while the channel is set
     * up, so a caller that enters after a finished connect returns early instead of opening a
     * second channel.
     */
    private synchronized void connect() throws ConnectTimeoutException {
        if (session != null) {
            logger.info("Already connected to server");
            return;
        }

        URI proxy = getCurProxy();
        logger.info("Connecting to " + proxy.getHost() +":" + proxy.getPort());

        proxySelector.proxyConnecting();
        ChannelFuture future = connectAsync(clientChannelInitializer, proxy.getHost(), proxy.getPort());

        try {
            // A refused connection completes the future without the timeout but leaves the channel
            // closed, which the next check turns into a RuntimeException.
            if (!future.await(15, TimeUnit.SECONDS)) {
                proxySelector.proxyDisconnected(ProxySelector.DisconnectReason.CONNECTION_TIMEOUT);
                throw new ConnectTimeoutException("Timeout connecting to " + proxy.getHost() + ":" + proxy.getPort());
            }
            if (!future.channel().isOpen()) {
                throw new RuntimeException("Couldn't connect to " + proxy.getHost() + ":" + proxy.getPort());
            }
            logger.info("Channel connected.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns normally instead of throwing.
            Thread.currentThread().interrupt();
        }
    }

    private ChannelFuture connectAsync(ChannelInitializer clientChannelInitializer, String host, int port) {
        // Created lazily once and reused for every reconnect, with two worker threads.
        if (workerGroup == null) {
            workerGroup = new NioEventLoopGroup(2,
                    new ThreadFactoryBuilder().setNameFormat("netty-client-worker-%d").build());
        }

        Bootstrap b = new Bootstrap();
        b.group(workerGroup);
        b.channel(NioSocketChannel.class);
        b.option(ChannelOption.SO_KEEPALIVE, true);
        b.option(ChannelOption.MESSAGE_SIZE_ESTIMATOR, DefaultMessageSizeEstimator.DEFAULT);
        // Netty's own connect timeout is set to 15000 ms, matching the 15 s await in connect.
        b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) ReconnectTimeout);

        b.remoteAddress(host, port);
        b.handler(clientChannelInitializer);
        return b.connect();
    }

    /**
     * Runs from the session's disconnect callback. Clearing session lets the next connect proceed.
     * Clearing sessionId and currentProxy makes connected, handshakeComplete and serviceReady
     * false.
     */
    private void onDisconnect() {
        session = null;
        sessionId.setValue(null);
        currentProxy.setValue(null);
        proxySelector.proxyDisconnected(ProxySelector.DisconnectReason.GENERIC);

        // Moves to the next proxy before the reconnect, so the new attempt uses whatever the
        // selector now offers.
        curProxy = proxySelector.getNextProxy();

        // For example, after setProxySelector switches proxies the delay is 0; any other drop
        // waits ReconnectTimeout, 15000 ms.
        if (nextConnectImmediately) {
            logger.info("Reconnecting immediately...");
            nextConnectImmediately = false;
            initConnectAsync(0);
        } else {
            logger.warn("Service session dropped. Reconnecting after timeout...");
            initConnectAsync(ReconnectTimeout);
        }
    }

    /**
     * Fetches the user's password settings from the server within 10 s, hashes the plain password
     * locally with them, logs in with the hash and returns it. The same hash can later be passed
     * to loginWithHashedPassword.
     */
    public String loginWithPlainPassword(String user, String pass) throws Throwable {
        logger.info("Trying to log in with user '" + user + "' and plain password");
        if (getSession() == null) throw new AuthenticateException("Not connected");

        try {
            Future<String> passSettingsFuture = getSession().server.getPassSettings(user);
            String passHash = new PasswordHasher().encrypt(pass,
                    passSettingsFuture.get(10, TimeUnit.SECONDS));

            loginWithHashedPassword(user, passHash);
            return passHash;

        } catch (InterruptedException e) {
            logger.warn("Interrupted");
            throw new AuthenticateException("Interrupted");
        } catch (TimeoutException e) {
            logger.warn("Timeout");
            throw new AuthenticateException("Timeout waiting response from server");
        } catch (Throwable e) {
            // Failures other than interrupt and timeout, including ones from
            // loginWithHashedPassword, are logged and rethrown after
            // AsyncUtils.unwrapAsyncException.
            logger.info("Validating user failed", AsyncUtils.unwrapAsyncException(e));
            throw AsyncUtils.unwrapAsyncException(e);
        }
    }

    public void loginWithHashedPassword(String user, String pass) throws Throwable {
        logger.info("Trying to log in with user '"+user+"' and password hash");
        if (getSession() == null) throw new AuthenticateException("Not connected");

        logger.info("Checking user on server...");
        try {
            // Sends the build version, user, hash, device id, install time, MAC, program start
            // time, the CSName entry of the OS info and the minor version. The reply is the
            // session id, whose storing can turn serviceReady true.
            Future<String> ret = getSession().server.login(BuildInfo.version, user, pass,
                    WorldManager.getInstance().getDeviceId(),
                    WorldManager.getInstance().getStorage().get().installTime,
                    getMAC(),
                    WorldManager.ProgramStartTime,
                    SystemInfo.getOSInfo().get("CSName"),
                    BuildInfo.versionMinor);
            sessionId.setValue(ret.get(10, TimeUnit.SECONDS));
            logger.info("Logged in!");
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
            throw new AuthenticateException("Interrupted");
        } catch (ExecutionException | CompletionException e) {
            logger.info("Validating user failed", e);
            throw e.getCause();
        } catch (TimeoutException e) {
            logger.warn("Timeout");
            throw new AuthenticateException("Timeout waiting response from server");
        }
    }

    /**
     * Hex-encodes the hardware address of the interface that owns the socket's local address. Any
     * failure, such as no session or an interface without a hardware address, yields NA.
     */
    public String getMAC() {
        String mac;
        try {
            InetSocketAddress localAddress = session.getChannel().getChannel().localAddress();
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localAddress.getAddress());
            mac = Hex.toHexString(networkInterface.getHardwareAddress());
        } catch (Throwable e) {
            logger.warn("Problems getting mac address, falling back to default", e);
            mac = "NA";
        }
        return mac;
    }


    /**
     * Runs for each new socket. It builds the TcpTextChannel and a session whose disconnect and
     * handshake callbacks feed back into this Service, and it assigns session before connect's
     * await returns.
     */
    TcpTextChannelInitializer clientChannelInitializer = new TcpTextChannelInitializer() {
        @Override
        protected TcpTextChannel createChannel(NioSocketChannel ch) {
            TcpTextChannel clientMineChannel = new TcpTextChannel(ch);
            session = new ClientServiceSession(clientMineChannel) {
                @Override
                public void onDisconnectImpl() {
                    super.onDisconnectImpl();
                    // The superclass handling runs first, then Service resets its state and
                    // schedules the next connect, which keeps the reconnect cycle going.
                    Service.this.onDisconnect();
                }

                @Override
                protected void handshakeComplete() {
                    super.handshakeComplete();

                    Service.this.handshakeComplete.set(true);
                    proxySelector.proxyHandshakeComplete();
                    logger.info("handshakeComplete");
                }
            };
            // The channel and the session each hold a reference to the other.
            clientMineChannel.setSession(session);
            proxySelector.proxyConnected();
            logger.info("Channel created");
            return clientMineChannel;
        }
    };

    public ClientServiceSession getSession() {
        return session;
    }

    public String getSessionId() {
        return sessionId.get();
    }
    
    /**
     * Each call starts a new thread. The future becomes true whenever initConnect returns
     * normally, even when it logged and swallowed a connect or login failure. It fails only with
     * the AuthenticateException that initConnect rethrows.
     */
    public ListenableFuture<Boolean> initConnectAsync(long initialTimeout) {
        SettableFuture<Boolean> f = SettableFuture.create();
        connectionResult.setValue(f);
        new Thread(() -> {
            Utils.sleep(initialTimeout);
            logger.info("Initializing Service connection...");
            try {
                initConnect();
                f.set(true);
            } catch (Exception e) {
                f.setException(e);
            }
        }, "ServiceConnectThread").start();
        return f;
    }

    public void initConnect() {
        try {
            connect();
            logger.info("Service connected");
            getSession().waitForInit();
            logger.info("Session inited");

            // Published only after session init, so connected turns true only once the session is
            // usable.
            currentProxy.setValue(getCurProxy());

            String email = WorldManager.getInstance().getStorage().get().userEmail;
            String pass = WorldManager.getInstance().getStorage().get().passHash;

            if (email != null && pass != null) {
                logger.info("Logging in...");

                // A non-null sessionId means a login already succeeded on this session, since
                // onDisconnect clears it.
                if (sessionId.get() != null) logger.info("Already logged in");
                else {
                    loginWithHashedPassword(email, pass);
                    logger.info("Logged in!");
                }
            } else logger.info("Login credentials missed, skipping Service login");
        } catch (AuthenticateException e) {
            logger.error("Error logging in to server", e);
            dropCurrentSession();
            throw e;
        } catch (Exception e) {
            logger.error("Error connecting/logging in to server", e);
            dropCurrentSession();
        } catch (Throwable throwable) {
            logger.error("Login failed (" + throwable.getMessage() + "). Disconnecting");
            dropCurrentSession();
        }
    }

    public void dropCurrentSession() {
        // Does nothing when no session exists.
        if (session != null) {
            session.dropCurrentSession();
        }
    }

    /**
     * Starts an immediate connection attempt on a background thread and returns without waiting
     * for it.
     */
    public static void main_(String[] args) throws Exception {
        Service service = new Service();
        service.initConnectAsync(0);
    }
}
