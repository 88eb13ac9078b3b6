package com.raltafen.clm.security.utils;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ProxyManager.
 */
public class ProxyManager {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LogManager.getLogger(ProxyManager.class);

	/** The Constant HTTP_PROXY_HOST. */
	public static final String HTTP_PROXY_HOST = "http.proxyHost";

	/** The Constant HTTP_PROXY_PORT. */
	public static final String HTTP_PROXY_PORT = "http.proxyPort";

	/** The Constant HTTPS_PROXY_HOST. */
	public static final String HTTPS_PROXY_HOST = "https.proxyHost";

	/** The Constant HTTPS_PROXY_PORT. */
	public static final String HTTPS_PROXY_PORT = "https.proxyPort";

	/**
	 * Reads the http and https proxy settings from the system properties and the
	 * environment variables, and fills each missing one of the pair with the
	 * other as system property.
	 */
	public static void toggleHttpsProxy() {

		// A system property wins; the environment variable of the same name is used only when the
		// property is unset, so an empty property is kept.
		String httpProxyHost = StringUtils.defaultString(System.getProperty(HTTP_PROXY_HOST),
						System.getenv(HTTP_PROXY_HOST));
		String httpProxyPort = StringUtils.defaultString(System.getProperty(HTTP_PROXY_PORT),
						System.getenv(HTTP_PROXY_PORT));
		String httpsProxyHost = StringUtils.defaultString(System.getProperty(HTTPS_PROXY_HOST),
						System.getenv(HTTPS_PROXY_HOST));
		String httpsProxyPort = StringUtils.defaultString(System.getProperty(HTTPS_PROXY_PORT),
						System.getenv(HTTPS_PROXY_PORT));
		// When only one host of the pair is set it is copied to the other, e.g. http.proxyHost=p
		// alone also sets https.proxyHost=p.
		if (StringUtils.isNotBlank(httpProxyHost) || StringUtils.isNotBlank(httpsProxyHost)) {
			// keep the http and https settings linked
			System.setProperty(HTTP_PROXY_HOST, StringUtils.defaultString(httpProxyHost, httpsProxyHost));
			System.setProperty(HTTPS_PROXY_HOST, StringUtils.defaultString(httpsProxyHost, httpProxyHost));
		}
		// Ports are linked the same way, independently of the hosts.
		if (StringUtils.isNotBlank(httpProxyPort) || StringUtils.isNotBlank(httpsProxyPort)) {
			System.setProperty(HTTP_PROXY_PORT, StringUtils.defaultString(httpProxyPort, httpsProxyPort));
			System.setProperty(HTTPS_PROXY_PORT, StringUtils.defaultString(httpsProxyPort, httpProxyPort));
		}
		LOGGER.debug("http Proxy parameters = {}:{}", System.getProperty(HTTP_PROXY_HOST),
						System.getProperty(HTTP_PROXY_PORT));
		LOGGER.debug("https Proxy parameters = {}:{}", System.getProperty(HTTPS_PROXY_HOST),
						System.getProperty(HTTPS_PROXY_PORT));
	}

	/**
	 * Gets the https proxy from the system properties.
	 *
	 * @return the proxy, or no proxy when no valid port is set
	 */
	public static Proxy getHttpsProxy() {
		// Only system properties are read; environment values count only after toggleHttpsProxy
		// has copied them.
		String proxyHost = System.getProperty(ProxyManager.HTTPS_PROXY_HOST);
		String proxyPort = System.getProperty(ProxyManager.HTTPS_PROXY_PORT);
		// toInt gives 0 for a missing or non-numeric port, e.g. "abc", which means a direct
		// connection.
		int portAsInt = NumberUtils.toInt(proxyPort);
		if (StringUtils.isNotBlank(proxyPort) && portAsInt > 0) {
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, portAsInt));
		} else {
			return Proxy.NO_PROXY;
		}
	}

}
