package com.selmero.client.net;

import com.selmero.client.config.BuildInfo;
import com.selmero.client.logic.WorldManager;
import com.selmero.common.model.CoinData;
import com.selmero.common.model.RemoteClientConfig;
import com.selmero.common.net.Session;
import com.selmero.common.net.TcpTextChannel;
import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;
import com.selmero.common.net.service.ServiceServerIfc;
import com.selmero.common.util.AsyncUtils;
import com.selmero.common.util.JsonRpcHandler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's side of a connection to the Computta server: runs the handshake and obeys the server's notifications
 */
public class ClientServiceSession extends Session implements ServiceClientIfc {
    private static final Logger logger = LoggerFactory.getLogger(ClientServiceSession.class);

    public ServiceServerIfc server;

    public ClientServiceSession(TcpTextChannel channel) {
        super(channel);
    }

    @Override
    protected JsonRpcHandler initImpl() {
        JsonRpcHandler handler = new JsonRpcHandler(channel::send,
                e -> logger.warn("Server reported an error: " + AsyncUtils.unwrapAsyncException(e)));
        handler.addServer(ServiceClientIfc.class, this);
        server = handler.createClient(ServiceServerIfc.class);
        jsonRpcHandler = handler;
        server.handshake(BuildInfo.version).addListener(f -> {
            if (f.isSuccess()) {
                logger.info("Handshake reply: " + f.getNow());
                handshakeComplete();
            } else {
                logger.error("Handshake failed", f.cause());
                dropCurrentSession();
            }
        });
        return handler;
    }

    @Override
    public void onMessage(String msg) {
        jsonRpcHandler.handleMessage(msg);
    }

    @Override
    public void onDisconnectImpl() {
        logger.info("Disconnected: " + this);
    }

    protected void handshakeComplete() {
    }

    @Override
    public void setCoinData(CoinData coinData) {
        WorldManager.getInstance().setCurrentCoinData(coinData);
    }

    @Override
    public void submitStatus(List<ClientWorkerDataUpdate> workers, List<MinedShare> thisWorkerUpdate,
                             FriendsUpdate friendsUpdate, double totalBalance) {
        WorldManager.getInstance().sharesScheduler.submitStatus(workers, thisWorkerUpdate, friendsUpdate, totalBalance);
    }

    @Override
    public void setRemoteClientConfig(RemoteClientConfig config) {
        logger.info("Remote client config: " + config);
        WorldManager.getInstance().getStorage().save(r -> r.remoteClientConfig = config);
    }

    @Override
    public void setProxies(List<String> proxies) {
        WorldManager.getInstance().setProxies(proxies);
    }

    @Override
    public void setProxySelector(String selectorClass, Object config, boolean permanent) throws Exception {
        WorldManager.getInstance().setProxySelector(selectorClass, config, permanent);
    }

    @Override
    public void setLogLevels(List<String> loggers, List<String> levels) {
        NetAppender.INST.setLevels(loggers, levels);
    }
}
