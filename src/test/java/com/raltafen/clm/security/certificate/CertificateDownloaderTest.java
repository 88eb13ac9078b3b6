/*
 * Covers CertificateDownloader and CertificateCache. The first test points the HTTPS proxy
 * properties at a loopback port with no listener and still expects the chain (leaf, CA) from a
 * TestPki HTTPS server; a direct request to that dead port must then fail with SEC_CERT_001. The
 * second test reads the cache's private map by reflection to check a 24-hour expiry and removal
 * once expired. Proxy properties are restored in finally.
 */
package com.raltafen.clm.security.certificate;

import static com.raltafen.clm.security.certificate.TestPki.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.net.ServerSocket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CertificateDownloaderTest {

	@Test
	void chainDownloadedDirectlyWhenTheProxyDoesNotAnswer() throws Exception {
		TestPki pki = TestPki.get();
		X509Certificate leaf = pki.cert(null, null, 30, false);
		HttpsServer server = pki.https(leaf);
		String closed;
		// Binding port 0 and closing the socket at once yields a port number that nothing listens
		// on, used both as the dead proxy and as the unreachable target.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = String.valueOf(socket.getLocalPort());
		}
		String host = System.getProperty("https.proxyHost");
		String port = System.getProperty("https.proxyPort");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", closed);
		try {
			List<Certificate> chain = CertificateDownloader.getCertificatesFromServer(TestPki.https(server), pki.client());
			assertEquals(List.of(leaf, pki.ca), chain);
			assertEquals("SEC_CERT_001", code(() -> CertificateDownloader.getCertificatesFromServer("https://127.0.0.1:" + closed + "/", pki.client())));
		} finally {
			server.stop(0);
			restore("https.proxyHost", host);
			restore("https.proxyPort", port);
		}
	}

	/**
	 * Puts a system property back to its saved value, or clears it when the saved value was null,
	 * so no proxy setting leaks into other tests.
	 */
	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void urlPresentFor24Hours() throws Exception {
		String url = "https://127.0.0.1:1/cache";
		assertFalse(CertificateCache.isPresent(url));
		CertificateCache.put(url);
		assertTrue(CertificateCache.isPresent(url));
		java.lang.reflect.Field field = CertificateCache.class.getDeclaredField("serverUrlCache");
		field.setAccessible(true);
		Map<String, Instant> cache = (Map<String, Instant>) field.get(null);
		Duration left = Duration.between(Instant.now(), cache.get(url));
		// The expiry must lie within the last minute before 24 hours from now, that is between
		// 1439 and 1440 minutes ahead, which allows for the time spent since put.
		assertTrue(left.compareTo(Duration.ofHours(24)) <= 0 && left.compareTo(Duration.ofMinutes(1439)) > 0);
		// An expiry one second in the past makes isPresent false and, as the next line checks,
		// also removes the entry.
		cache.put(url, Instant.now().minusSeconds(1));
		assertFalse(CertificateCache.isPresent(url));
		assertFalse(cache.containsKey(url));
	}
}
