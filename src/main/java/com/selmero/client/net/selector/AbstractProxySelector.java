/*
 * Hands out proxies one at a time and lets a caller look at the next one without using it up,
 * caching a peeked proxy so the next take returns it.
 */
package com.selmero.client.net.selector;

import com.selmero.client.net.ProxySelector;

import java.net.URI;

public abstract class AbstractProxySelector implements ProxySelector {

	// proxy already peeked but not yet taken by getNextProxy
	protected URI nextProxy;

	@Override
	public final URI getNextProxy() {
		// Clearing the cache makes a peeked proxy come out once only.
		if(nextProxy != null) {
			URI ret = nextProxy;
			nextProxy = null;
			return ret;
		}

		return getNextProxyImpl();
	}

	protected abstract URI getNextProxyImpl();

	@Override
	public URI peekNextProxy() {
		if(nextProxy == null) {
			nextProxy = getNextProxyImpl();
		}
		return nextProxy;
	}
}
