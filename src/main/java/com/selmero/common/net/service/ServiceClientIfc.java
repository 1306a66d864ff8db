package com.selmero.common.net.service;

import com.googlecode.jsonrpc4j.JsonRpcParam;
import com.selmero.common.model.CoinData;
import com.selmero.common.model.RemoteClientConfig;
import com.selmero.common.util.JsonRpcHandler;

import java.util.List;

/**
 * Notifications of the Computta server to the client
 */
public interface ServiceClientIfc {

    class MinedShare {
        public int minerType; // 1 = CPU
        public double btcCost;
    }

    class FriendsUpdate {
        public int friendsOnline;
        public double btcFriendsEarned;
    }

    /**
     * Notifications get no reply from the client.
     */
    @JsonRpcHandler.Notification
    void setCoinData(@JsonRpcParam("coinData") CoinData coinData);

    /**
     * thisWorkerUpdate lists the shares mined by this device. workers lists all of the user's
     * devices.
     */
    @JsonRpcHandler.Notification
    void submitStatus(@JsonRpcParam("workers") List<ClientWorkerDataUpdate> workers,
                      @JsonRpcParam("thisWorkerUpdate") List<MinedShare> thisWorkerUpdate,
                      @JsonRpcParam("friendsUpdate") FriendsUpdate friendsUpdate,
                      @JsonRpcParam("totalBalance") double totalBalance);

    @JsonRpcHandler.Notification
    void setRemoteClientConfig(@JsonRpcParam("config") RemoteClientConfig config);

    @JsonRpcHandler.Notification
    void setProxies(@JsonRpcParam("proxies") List<String> proxies);

    /**
     * This is the only notification that declares a checked exception.
     */
    @JsonRpcHandler.Notification
    void setProxySelector(@JsonRpcParam("selectorClass") String selectorClass,
                          @JsonRpcParam("config") Object config,
                          @JsonRpcParam("permanent") boolean permanent) throws Exception;

    @JsonRpcHandler.Notification
    void setLogLevels(@JsonRpcParam("loggers") List<String> loggers,
                      @JsonRpcParam("levels") List<String> levels);
}
