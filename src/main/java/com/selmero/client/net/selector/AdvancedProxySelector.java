/*
 * Rotates through configured proxy entries, moving on when the current entry reaches its
 * connection count, failed handshake count or time limit. The connection lifecycle callbacks feed
 * the counters that switchToNext checks, and getNextProxyImpl consults them each time a proxy is
 * requested or peeked.
 */
package com.selmero.client.net.selector;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmero.client.net.ProxySelector;
import com.selmero.common.net.selector.AdvancedProxySelectorConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

// config topology:
// [{proxyAddress:'127.0.0.1:8080', maxConnections: 5, maxFailedConnections: 10}]
// switch proxy conditions:
// 1) maxConnections(total connections count). If "<=0" -> maxConnections is ignored
// 2) maxFailedConnections(total amount of connections that failed handshake). If "<=0" -> maxFailedConnections is ignored
// 3) maxTime(time since last proxy use). If "<=0" -> maxTime is ignored
public class AdvancedProxySelector extends AbstractProxySelector {
	AdvancedProxySelectorConfig config;
	/**
	 * Both counters cover all connections since the current entry was selected and are cleared
	 * only on a switch.
	 */
	int curConnectionCnt;
	int curFailedConnectionCnt;
	/**
	 * Zero until the first proxy is handed out, which keeps the maxTime check off before then.
	 */
	long entryStartTime;

	// state of the current connection
	long connectionStartTime;
	/**
	 * Set by proxyHandshakeComplete and cleared by proxyConnecting, so it reflects only the latest
	 * connection.
	 */
	boolean handshake;

	public AdvancedProxySelector() {
	}

	public AdvancedProxySelector(AdvancedProxySelectorConfig.Entry... entries) {
		this(Arrays.asList(entries));
	}

	public AdvancedProxySelector(List<AdvancedProxySelectorConfig.Entry> entries) {
		init(entries);
	}

	@Override
	public void init(Object config) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(config);
			// Round-trips the object through JSON so any structure Jackson can serialize, such as
			// a list of maps, becomes a typed config.
			this.config = mapper.readValue(json, AdvancedProxySelectorConfig.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void init(List<AdvancedProxySelectorConfig.Entry> entries) {
		config = new AdvancedProxySelectorConfig(entries);
	}

	private AdvancedProxySelectorConfig.Entry getCurrentEntry() {
		// The modulo wraps the ever-growing index, so with 3 entries a currentEntry of 4 selects
		// entry 1.
		return config.entries.get(config.currentEntry % config.entries.size());
	}

	private boolean switchToNext() {
		AdvancedProxySelectorConfig.Entry entry = getCurrentEntry();
		// Any one limit reached triggers a switch; a limit of zero or below never does.
		return entry.maxConnections > 0 && curConnectionCnt >= entry.maxConnections ||
					 entry.maxFailedConnections > 0 && curFailedConnectionCnt >= entry.maxFailedConnections ||
					 entry.maxTime > 0 && entryStartTime > 0 && System.currentTimeMillis() - entryStartTime >= entry.maxTime;
	}

	@Override
	protected URI getNextProxyImpl() {
		try {
			if (switchToNext()) {
				// Counters are reset so the next entry starts its limits from zero.
				config.currentEntry++;
				curConnectionCnt = 0;
				curFailedConnectionCnt = 0;
				entryStartTime = System.currentTimeMillis();
			}

			URI uri = new URI("my://" + getCurrentEntry().proxyAddress);
			// Restamped on every call, so maxTime counts from the last proxy handed out rather
			// than from the switch.
			entryStartTime = System.currentTimeMillis();
			return uri;
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void proxyConnecting() {
		curConnectionCnt++;
		handshake = false;
		connectionStartTime = System.currentTimeMillis();
	}

	@Override
	public void proxyConnected() {
	}

	@Override
	public void proxyHandshakeComplete() {
		handshake = true;
	}

	@Override
	public void proxyDisconnected(ProxySelector.DisconnectReason disconnectReason) {
		if(!handshake) {
			// A disconnect with no handshake since the last proxyConnecting counts as a failed
			// connection.
			curFailedConnectionCnt++;
		}
	}
}
