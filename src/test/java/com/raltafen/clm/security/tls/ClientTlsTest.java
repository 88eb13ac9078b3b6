/*
 * Checks the client side of TLS with the card. An SSLContext built from CLMKeyManager and
 * truststoreJFSE.jks connects to a local AuthServer, which must answer with an assertion naming
 * the subject of the card's authentication certificate. MssSSLSocketFactory must hold its sockets
 * to TLSv1.2. start() puts the PIN and the card's key-store info into shared state before the key
 * manager is used, and stop() clears them.
 */
package com.raltafen.clm.security.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.util.CPSKeyStoreInfoReader;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.TestCard;
import com.raltafen.clm.stubs.auth.AuthServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientTlsTest {

	private static AuthServer server;
	private static SSLContext context;

	@BeforeAll
	static void start() throws Exception {
		TestCard.init();
		CryptoLibWrapper.setPin(TestCard.PIN);
		CLMSecurityContext.get().setKeyStoreInfo(CPSKeyStoreInfoReader.read());
		server = new AuthServer(0, Path.of(""));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(new File("truststoreJFSE.jks"), "changeit".toCharArray()));
		context = SSLContext.getInstance("TLS");
		// The only client key manager is CLMKeyManager, and the server is trusted only through the
		// JKS store; the null SecureRandom means the default source.
		context.init(new KeyManager[] { new CLMKeyManager() }, trust.getTrustManagers(), null);
	}

	@AfterAll
	static void stop() {
		server.stop();
		CLMSecurityContext.get().setKeyStoreInfo(null);
		CryptoLibWrapper.resetPinDialog();
	}

	@Test
	void clmKeyManagerGivesTheCardsAuthenticationCertificate() throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) URI.create(server.url(AuthServer.AUTHENTICATION)).toURL().openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		// setDoOutput makes the request a POST whose body is the AuthnRequest written next.
		connection.setDoOutput(true);
		connection.getOutputStream().write("<AuthnRequest ID=\"_r1\"/>".getBytes(StandardCharsets.UTF_8));
		String assertion = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The response doubles as the failure message, to show what the server returned.
		assertTrue(assertion.contains(CryptoLibWrapper.getAuthenticationCertificationChain()[0].getSubjectX500Principal().getName()), assertion);
	}

	@Test
	void mssSocketsAreHeldToTls12() throws Exception {
		URI uri = URI.create(server.url("/"));
		// createSocket() without arguments gives an unconnected socket, so connecting and the
		// handshake happen here explicitly.
		try (SSLSocket socket = (SSLSocket) new MssSSLSocketFactory(context.getSocketFactory()).createSocket()) {
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
			socket.startHandshake();
			assertEquals("TLSv1.2", socket.getSession().getProtocol());
		}
	}
}
