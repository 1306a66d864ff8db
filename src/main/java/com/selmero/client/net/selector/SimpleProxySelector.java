/*
 * Cycles round-robin through a fixed list of proxy addresses, each parsed into a URI with the my
 * scheme; addresses that fail to parse are logged and skipped.
 */
package com.selmero.client.net.selector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleProxySelector extends AbstractProxySelector {
	private static final Logger logger = LoggerFactory.getLogger(SimpleProxySelector.class);

	List<URI> proxyList = new ArrayList<>();
	int cnt = 0;

	public SimpleProxySelector() {
	}

	public SimpleProxySelector(List<String> proxiesList) {
		init(proxiesList);
	}

	@Override
	public void init(Object config) {
		// A config that is not a list fails this cast.
		init((List<String>)config);
	}

	public void init(List<String> proxiesList) {
		for(String s: proxiesList) {
			try {
				proxyList.add(new URI("my://" + s));
			} catch (URISyntaxException e) {
				logger.warn("Invalid proxy: " + s);
			}
		}
	}

	@Override
	protected URI getNextProxyImpl() {
		// With three proxies, successive calls pick indexes 0, 1, 2, 0; an empty list makes the
		// modulo throw ArithmeticException.
		return proxyList.get(cnt++ % proxyList.size());
	}
}
