package com.raltafen.clm.security.resip.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe utilitaire pour la gestion des proxys.
 *
 */
public class ProxyUtil {

	private static final Logger LOGGER = LogManager.getLogger(ProxyUtil.class);

	private ProxyUtil() {
		// Hide utilities.
	}

	/**
	 * Ajoute l'host de l'URL dans la liste des exceptions du proxy.
	 *
	 * @param url l'URL dont on veut ajouter l'host aux exceptions.
	 */
	public static void manageHttpProxy(String url) {
		// http.nonProxyHosts is JVM-wide, so this affects every HTTP client in the process, not
		// only RESIP calls.
		try {
			// Permet d'éviter l'utilisation du proxy pour cet host.
			String nonProxyHosts = System.getProperty("http.nonProxyHosts");
			String currentHost = new URI(url).getHost();
			if (StringUtils.isBlank(nonProxyHosts)) {
				System.setProperty("http.nonProxyHosts", currentHost);
			} else {
				// Entries are separated by "|". For example, "a|b" plus host c gives "a|b|c", and
				// adding c again leaves it unchanged.
				if (!Arrays.asList(nonProxyHosts.split("\\|")).contains(currentHost)) {
					System.setProperty("http.nonProxyHosts", nonProxyHosts + "|" + currentHost);
				}
			}
		} catch (URISyntaxException e) {
			// An unparsable URL is only logged and the proxy settings stay as they were.
			LOGGER.warn("Failed to add proxy exception for {}", url);
		}
	}
}
