package com.selmero.client.net;

import java.net.URI;

/**
 * Chooses the Computta server (proxy) to connect to, and learns from how the connections go
 */
public interface ProxySelector {

    enum DisconnectReason {
        GENERIC,
        CONNECTION_TIMEOUT
    }

    void init(Object config);

    URI getNextProxy();

    URI peekNextProxy();

    default void proxyConnecting() {
    }

    default void proxyConnected() {
    }

    default void proxyHandshakeComplete() {
    }

    default void proxyDisconnected(DisconnectReason reason) {
    }
}
