/*
 * Runs PaosManager.paos directly against two local AuthServer instances, checking a full login and
 * the CLMSecurityException code of each failure case. It also checks that SSLContextUtil's cached
 * context is usable when many threads ask for it at once. The PIN is set in CryptoLibWrapper
 * before any test so the card can be opened. stop() restores the PIN, the default CookieHandler
 * and the cached sslContext field once, after all tests.
 */
package com.raltafen.clm.security.resip.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.TestCard;
import com.raltafen.clm.security.remote.PAOSData;
import com.raltafen.clm.security.resip.utils.SSLContextUtil;
import com.raltafen.clm.stubs.auth.AuthServer;

import java.net.CookieHandler;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PaosManagerTest {

	/**
	 * Captured at class load, before any PAOS exchange, so stop() can put the original handler
	 * back.
	 */
	private static final CookieHandler COOKIES = CookieHandler.getDefault();
	private static AuthServer server;
	/**
	 * A second server, used as a consumer that did not issue the assertion.
	 */
	private static AuthServer other;

	@BeforeAll
	static void start() throws Exception {
		TestCard.init();
		CryptoLibWrapper.setPin(TestCard.PIN);
		server = new AuthServer(0, Path.of(""));
		other = new AuthServer(0, Path.of(""));
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		other.stop();
		CryptoLibWrapper.resetPinDialog();
		CookieHandler.setDefault(COOKIES);
		var cache = SSLContextUtil.class.getDeclaredField("sslContext");
		cache.setAccessible(true);
		// Emptying the cache makes later test classes build their own context instead of reusing
		// the one built here.
		cache.set(null, null);
	}

	static PAOSData data(String authenticationUrl, String consumerUrl) {
		PAOSData data = new PAOSData();
		data.setAuthenticationUrl(authenticationUrl);
		data.setAssertionConsumerServiceURL(consumerUrl);
		data.setAuthnRequest("<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_r1\" Version=\"2.0\"/>");
		data.setJessionid("JSESSIONID=s1");
		data.setUserId(TestCard.ID_NAT_PS);
		return data;
	}

	@Test
	void loginReachesTheConsumersRedirect() throws Exception {
		// Passes when paos returns without throwing; its result is not inspected.
		new PaosManager().paos(data(server.url(AuthServer.AUTHENTICATION), server.url(AuthServer.CONSUMER)));
	}

	@Test
	void errorsGiveTheirCodes() throws Exception {
		String authentication = server.url(AuthServer.AUTHENTICATION);
		// a consumer that did not issue the assertion answers 403
		assertCode("SEC_DAEMON_PAOS_003", data(authentication, other.url(AuthServer.CONSUMER)));
		PAOSData refused = data(authentication, server.url(AuthServer.CONSUMER));
		refused.setAuthnRequest("pas une requête");
		assertCode("SEC_DAEMON_PAOS_001", refused);
		// the Whitelabel page, sent again once, then given up
		assertCode("SEC_DAEMON_PAOS_003", data(server.url("/idp"), server.url(AuthServer.CONSUMER)));
		// the https proxy is used: none listens on its port
		int closed;
		// Binding port 0 gives a free port, released again when try ends, so a connection to it is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(closed));
		try {
			assertCode("SEC_DAEMON_PAOS_001", data(authentication, server.url(AuthServer.CONSUMER)));
		} finally {
			// The http keys are cleared as well, since ProxyManager can copy https proxy values
			// into them, as ProxyTest shows.
			for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" }) {
				System.clearProperty(key);
			}
		}
	}

	/** Threads asking for the SSL context at once each get it ready for use. */
	@Test
	void sslContextReadyForThreadsAskingAtOnce() throws Exception {
		var cache = SSLContextUtil.class.getDeclaredField("sslContext");
		cache.setAccessible(true);
		try (ExecutorService pool = Executors.newFixedThreadPool(8)) {
			for (int round = 0; round < 200; round++) {
				// Each round empties the cache so the 8 threads race to build it again; the
				// barrier releases them together to widen that race, and 200 rounds repeat it.
				cache.set(null, null);
				CyclicBarrier start = new CyclicBarrier(8);
				for (Future<?> factory : pool.invokeAll(Collections.nCopies(8, () -> {
					start.await();
					return SSLContextUtil.getSSLContext().getSocketFactory();
				}))) {
					// Future.get rethrows any exception from its thread, so a failure during
					// concurrent setup also fails the test.
					assertNotNull(factory.get());
				}
			}
		}
	}

	private static void assertCode(String code, PAOSData data) {
		// paos must throw a CLMSecurityException with the expected code; any other exception fails
		// assertThrows.
		assertEquals(code, assertThrows(CLMSecurityException.class, () -> new PaosManager().paos(data)).getCode());
	}
}
