package com.raltafen.clm.security.resip.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.TestCard;
import com.raltafen.clm.security.resip.AssertionResponse;
import com.raltafen.clm.security.resip.DaemonConfig;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.DaemonInput.Function;
import com.raltafen.clm.security.resip.InitResponse;
import com.raltafen.clm.security.resip.TSNAssertionResponse;
import com.raltafen.clm.security.resip.utils.ResipConfigUtil;
import com.raltafen.clm.stubs.resip.ResipServer;

import jakarta.ws.rs.client.Client;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.glassfish.jersey.client.JerseyClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResipClientTest {

	/**
	 * Read at class load, before any call, and restored in stop(): cleared if it was unset, reset
	 * otherwise.
	 */
	private static final String NON_PROXY_HOSTS = System.getProperty("http.nonProxyHosts");
	private static ResipServer server;

	@BeforeAll
	static void start() throws Exception {
		TestCard.init();
		// The stub accepts J1, N1, K1 and D1; config() must use the same values, and the error
		// tests change one of them to be refused.
		server = new ResipServer(0, "J1", "N1", "K1", "D1", null);
	}

	@AfterAll
	static void stop() {
		server.stop();
		if (NON_PROXY_HOSTS == null) {
			System.clearProperty("http.nonProxyHosts");
		} else {
			System.setProperty("http.nonProxyHosts", NON_PROXY_HOSTS);
		}
	}

	static DaemonConfig config() {
		DaemonConfig config = new DaemonConfig();
		config.setServerURL("http://127.0.0.1:" + server.getPort());
		config.setDaemonId("D1");
		config.setIdJfse("J1");
		config.setIntegratorName("N1");
		config.setIntegratorKey("K1");
		return config;
	}

	static DaemonInput input(Function function, String pin, String... args) {
		DaemonInput input = new DaemonInput();
		input.setFunction(function);
		input.setPinCode(pin);
		input.getArgs().addAll(List.of(args));
		return input;
	}

	/**
	 * An unsigned three-part token whose middle part carries exp in seconds; token(1) is long
	 * expired.
	 */
	private static String token(long exp) {
		return "e30." + Base64.getEncoder().encodeToString(("{\"exp\":" + exp + "}").getBytes()) + ".c2ln";
	}

	@Test
	void daemonAnswerThroughTheServerWithItsTokenReused() throws Exception {
		DaemonConfig config = config();
		InitResponse init = (InitResponse) DaemonClient.call(config, input(Function.INIT, TestCard.PIN));
		assertEquals(TestCard.ID_NAT_PS, init.getCpsCard().getInfosPS().getIdNatPS());
		// The first call fetched a token and stored it in config; the next call must reuse it, not
		// fetch another.
		String token = config.getPreviousToken();
		TSNAssertionResponse tsn = (TSNAssertionResponse) DaemonClient.call(config, input(Function.TSN_ASSERTION, TestCard.PIN, "U1"));
		assertTrue(tsn.getAssertion().contains("<wsse:Username>U1</wsse:Username>"));
		assertEquals(token, config.getPreviousToken());

		// An expired token is replaced: the new one differs from both the expired one and the
		// first.
		config.setPreviousToken(token(1));
		assertEquals("OK", DaemonClient.call(config, input(Function.STATE, TestCard.PIN)).getStatus());
		assertNotEquals(token(1), config.getPreviousToken());
		assertNotEquals(token, config.getPreviousToken());
	}

	/** The REST client of each call is closed, whether the call succeeds or fails. */
	@Test
	void clientClosedAfterEachCall() throws Exception {
		// The original factory is read by reflection, wrapped to record each client, and put back
		// in finally.
		Field field = DaemonClient.class.getDeclaredField("clientFactory");
		field.setAccessible(true);
		DaemonClient.ClientFactory factory = (DaemonClient.ClientFactory) field.get(null);
		List<Client> made = new ArrayList<>();
		DaemonClient.setClientFactory(() -> {
			made.add(factory.createClient());
			return made.getLast();
		});
		try {
			assertEquals("OK", DaemonClient.call(config(), input(Function.STATE, TestCard.PIN)).getStatus());
			DaemonConfig config = config();
			config.setIntegratorKey("K2");
			fails(config, input(Function.STATE, TestCard.PIN));
		} finally {
			DaemonClient.setClientFactory(factory);
		}
		// One client per call, the refused one included, and both closed.
		assertEquals(2, made.size());
		made.forEach(client -> assertTrue(((JerseyClient) client).isClosed()));
	}

	private static CLMSecurityException fails(DaemonConfig config, DaemonInput input) {
		return assertThrows(CLMSecurityException.class, () -> DaemonClient.call(config, input));
	}

	@Test
	void errorsGiveTheirCodes() {
		DaemonInput state = input(Function.STATE, TestCard.PIN);
		DaemonConfig config = config();
		// A missing idJfse gives SEC_DAEMON_001 with a message naming the missing parameter.
		config.setIdJfse(null);
		CLMSecurityException missing = fails(config, state);
		assertEquals("SEC_DAEMON_001", missing.getCode());
		assertTrue(missing.getMessage().contains("Missing RESIP daemon parameter"));

		config = config();
		config.setIntegratorKey("K2");
		CLMSecurityException jfse = fails(config, state);
		assertEquals("SEC_DAEMON_001", jfse.getCode());
		assertTrue(jfse.getMessage().contains("JFSEException"));
		config = config();
		// A token valid for 600 more seconds is reused without fetching, so the server's refusal
		// comes through as JFSEException.
		config.setPreviousToken(token(System.currentTimeMillis() / 1000 + 600));
		assertTrue(fails(config, state).getMessage().contains("JFSEException"));

		assertEquals("SEC_DAEMON_CPS_001", fails(config(), input(Function.INIT, "0000")).getCode());

		config = config();
		// An unknown daemon id gives SEC_DAEMON_006.
		config.setDaemonId("D2");
		assertEquals("SEC_DAEMON_006", fails(config, state).getCode());
	}

	@Test
	void mobileCallWithTheConfigTimeouts() throws Exception {
		DaemonConfig config = config();
		config.setConnectTimeout(2000);
		config.setReadTimeout(30000);
		AssertionResponse response = (AssertionResponse) MobileClient.call(config, input(Function.ASSERTION, TestCard.PIN, "SyncAppId=S1"));
		assertNotNull(response.getSamlData());

		// Backlog 1 on loopback and nothing accepts or answers, so only the 300 ms read timeout
		// ends the call; the 10 s limit fails the test if that timeout is not applied.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			config.setServerURL("http://127.0.0.1:" + silent.getLocalPort());
			config.setReadTimeout(300);
			assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(CLMSecurityException.class, () -> MobileClient.call(config, input(Function.STATE, TestCard.PIN))));
		}
	}

	@Test
	void serverUrlAndDaemonIdFromTheConfigFolder(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("vitale.xml"), "<stream><server><ip>127.0.0.1</ip><port>" + server.getPort() + "</port></server></stream>");
		Files.writeString(dir.resolve("lecteurSV.xml"), "<lecteurSV><configuration><serialnumber>D1</serialnumber></configuration></lecteurSV>");
		// ResipConfigUtil caches the folder's config statically; clearing it before makes this
		// folder be read, and clearing it after stops later tests from keeping it.
		Field cache = ResipConfigUtil.class.getDeclaredField("config");
		cache.setAccessible(true);
		cache.set(null, null);
		try {
			DaemonConfig config = config();
			// With no URL and no daemon id, they come from vitale.xml's ip and port and
			// lecteurSV.xml's serialnumber, and are written back into config.
			config.setServerURL(null);
			config.setDaemonId(null);
			config.setConfigDirectory(dir.toString());
			assertEquals("OK", DaemonClient.call(config, input(Function.STATE, TestCard.PIN)).getStatus());
			assertEquals("http://127.0.0.1:" + server.getPort(), config.getServerURL());
			assertEquals("D1", config.getDaemonId());
		} finally {
			cache.set(null, null);
		}
	}
}
