package com.selmero.client.net.selector;

import com.selmero.client.net.ProxySelector;
import com.selmero.common.net.selector.AdvancedProxySelectorConfig;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AdvancedProxySelectorTest {

    /**
     * Returns the port picked for one connection, reported in the client's order: connecting, an
     * optional completed handshake, then a disconnect.
     */
    private static int connect(ProxySelector selector, boolean handshake) {
        int port = selector.getNextProxy().getPort();
        selector.proxyConnecting();
        if (handshake) selector.proxyHandshakeComplete();
        selector.proxyDisconnected(ProxySelector.DisconnectReason.GENERIC);
        return port;
    }

    @Test
    void failedHandshakesAndConnectionCountsSwitchProxy() {
        // Going by the assertions below, 1001 is left after two failed handshakes and 1002 after
        // three connections of any outcome; after the last entry the selector wraps to the first.
        AdvancedProxySelector selector = new AdvancedProxySelector(
                new AdvancedProxySelectorConfig.Entry("localhost:1001", 0, 2, 0),
                new AdvancedProxySelectorConfig.Entry("localhost:1002", 3, 0, 0));

        assertEquals(1001, connect(selector, true));   // a completed handshake is no failure
        assertEquals(1001, connect(selector, false));
        assertEquals(1001, connect(selector, false));
        assertEquals(1002, connect(selector, false));  // two failures on 1001: next entry
        assertEquals(1002, connect(selector, false));
        assertEquals(1002, connect(selector, true));
        assertEquals(1001, connect(selector, true));   // three connections on 1002: back to the first
    }
}
