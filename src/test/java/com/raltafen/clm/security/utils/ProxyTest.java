/*
 * Checks ProxyManager, which copies proxy host and port between the http and https system
 * properties in either direction and builds an HTTP Proxy from the https ones. It also checks
 * ProxyUtil, which adds a server's host to http.nonProxyHosts. clear() removes every property
 * touched here, so each test starts with no proxy.
 */
package com.raltafen.clm.security.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltafen.clm.security.resip.utils.ProxyUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProxyTest {

	@AfterEach
	void clear() {
		for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts" }) {
			System.clearProperty(key);
		}
	}

	@Test
	void httpsSettingsFilledFromHttpAndUsed() {
		assertEquals(Proxy.NO_PROXY, ProxyManager.getHttpsProxy());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "3128");
		ProxyManager.toggleHttpsProxy();
		assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
		assertEquals("3128", System.getProperty("https.proxyPort"));
		Proxy proxy = ProxyManager.getHttpsProxy();
		assertEquals(Proxy.Type.HTTP, proxy.type());
		assertEquals(3128, ((InetSocketAddress) proxy.address()).getPort());
		// A port that is not a number gives NO_PROXY rather than an exception.
		System.setProperty("https.proxyPort", "x");
		assertEquals(Proxy.NO_PROXY, ProxyManager.getHttpsProxy());
	}

	@Test
	void httpSettingsFilledFromHttps() {
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", "8888");
		ProxyManager.toggleHttpsProxy();
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		assertEquals("8888", System.getProperty("http.proxyPort"));
	}

	@Test
	void serverHostAddedOnceToNonProxyHosts() {
		// Two URLs on the same host add it once; a second host is joined with | as the separator.
		ProxyUtil.manageHttpProxy("http://resip.local:8080/init");
		ProxyUtil.manageHttpProxy("http://resip.local:8080/get-token");
		ProxyUtil.manageHttpProxy("http://127.0.0.1:9/");
		assertEquals("resip.local|127.0.0.1", System.getProperty("http.nonProxyHosts"));
	}
}
