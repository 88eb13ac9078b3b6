/*
 * Checks ResipTokenUtil's JWT handling: isValid reads the exp claim, and getJwtToken reuses a
 * still-valid previous token from DaemonConfig or else fetches one from the get-token endpoint. A
 * JDK HttpServer on a free local port plays the server, counts its calls and checks the query
 * built from the config. The final count of one shows that only the expired token led to a
 * request.
 */
package com.raltafen.clm.security.resip.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.security.resip.DaemonConfig;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ResipTokenUtilTest {

	/**
	 * Builds an unsigned token: a Base64 header, a Base64 payload holding only exp in seconds, and
	 * an empty signature after the last dot.
	 */
	private static String jwt(long exp) {
		Base64.Encoder b64 = Base64.getEncoder().withoutPadding();
		return b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + b64.encodeToString(("{\"exp\":" + exp + "}").getBytes()) + ".";
	}

	@Test
	void validTokenReusedOthersReplacedFromTheServer() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String fresh = jwt(now + 600);
		assertTrue(ResipTokenUtil.isValid(fresh));
		// now - 1 is one second past expiry, so it must already count as invalid.
		assertFalse(ResipTokenUtil.isValid(jwt(now - 1)));
		assertFalse(ResipTokenUtil.isValid("garbled"));

		AtomicInteger calls = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/get-token", exchange -> {
			calls.incrementAndGet();
			assertEquals("idJfse=J1&editorKey=K1&editorName=N1", exchange.getRequestURI().getQuery());
			byte[] body = ("{\"token\":\"" + fresh + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Client client = ClientBuilder.newClient();
		try {
			DaemonConfig config = new DaemonConfig();
			config.setServerURL("http://127.0.0.1:" + server.getAddress().getPort());
			config.setIdJfse("J1");
			config.setIntegratorKey("K1");
			config.setIntegratorName("N1");
			config.setPreviousToken(jwt(now - 1));
			assertEquals(fresh, ResipTokenUtil.getJwtToken(config, client));
			// The fetched token is stored back as previousToken, so the next call reuses it
			// without a request.
			assertEquals(fresh, config.getPreviousToken());
			assertEquals(fresh, ResipTokenUtil.getJwtToken(config, client));
			// a payload in base64url, here with '_', is read as well
			String urlSafe = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"exp\":" + (now + 600) + ",\"sub\":\"???\"}").getBytes()) + ".";
			assertTrue(urlSafe.contains("_"));
			config.setPreviousToken(urlSafe);
			// A valid base64url payload is returned as it is, without a request.
			assertEquals(urlSafe, ResipTokenUtil.getJwtToken(config, client));
			assertEquals(1, calls.get());
		} finally {
			client.close();
			server.stop(0);
		}
	}
}
