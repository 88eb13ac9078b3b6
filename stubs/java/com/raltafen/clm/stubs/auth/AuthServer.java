package com.raltafen.clm.stubs.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stand-in for the authentication server of the PAOS exchange (a remote service): HTTPS on 127.0.0.1 that requires
 * a client certificate issued by the CA of {@code truststoreJFSE.jks}, with the key {@code server} of
 * {@code server.p12} (both made by CpsCardMaker).
 * <ul>
 * <li>POST {@code /authentication}: an AuthnRequest (bare or in a SOAP envelope, with an ID) is answered with a
 * SAML-like assertion naming the subject of the client certificate; anything else gets 400;</li>
 * <li>POST {@code /consumer}: 302 (Location /) for an assertion this server issued, once; 403 otherwise;</li>
 * <li>any other path: a Spring Boot Whitelabel error page, with status 200.</li>
 * </ul>
 * {@code java ... AuthServer <port> [folder of server.p12 and truststoreJFSE.jks, default .]}
 */
public final class AuthServer {

	public static final String AUTHENTICATION = "/authentication";
	public static final String CONSUMER = "/consumer";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final HttpsServer server;
	private final Set<String> issued = ConcurrentHashMap.newKeySet();

	public AuthServer(int port, Path folder) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(folder.resolve("server.p12").toFile(), PASSWORD), PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(folder.resolve("truststoreJFSE.jks").toFile(), PASSWORD));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		server.createContext(AUTHENTICATION, this::authenticate);
		server.createContext(CONSUMER, this::consume);
		server.createContext("/", this::whitelabel);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		AuthServer server = new AuthServer(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "."));
		System.out.println("authentication: " + server.url(AUTHENTICATION) + "  consumer: " + server.url(CONSUMER));
	}

	public String url(String path) {
		return "https://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void authenticate(HttpExchange exchange) throws IOException {
		Element request = element(exchange.getRequestBody(), "AuthnRequest");
		if (request == null || request.getAttribute("ID").isEmpty()) {
			answer(exchange, 400, "AuthnRequest attendue");
			return;
		}
		X509Certificate client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
		String id = "_" + UUID.randomUUID();
		issued.add(id);
		answer(exchange, 200, "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" Version=\"2.0\" ID=\""
				+ id + "\" InResponseTo=\"" + request.getAttribute("ID") + "\" IssueInstant=\"" + Instant.now()
				+ "\"><saml2:Issuer>" + url("/") + "</saml2:Issuer><saml2:Subject><saml2:NameID Format="
				+ "\"urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName\">"
				+ client.getSubjectX500Principal().getName().replace("&", "&amp;").replace("<", "&lt;")
				+ "</saml2:NameID></saml2:Subject></saml2:Assertion>");
	}

	private void consume(HttpExchange exchange) throws IOException {
		Element assertion = element(exchange.getRequestBody(), "Assertion");
		if (assertion != null && issued.remove(assertion.getAttribute("ID"))) {
			exchange.getResponseHeaders().set("Location", "/");
			answer(exchange, 302, "");
		} else {
			answer(exchange, 403, "Assertion inconnue");
		}
	}

	private void whitelabel(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		answer(exchange, 200, "<html><body><h1>Whitelabel Error Page</h1><p>This application has no explicit mapping for "
				+ "/error, so you are seeing this as a fallback.</p><div>There was an unexpected error (type=Not Found, "
				+ "status=404).</div><div>No static resource " + exchange.getRequestURI().getPath() + "</div></body></html>");
	}

	/** The first element of that local name, in any namespace, or null when the body is not XML. */
	private static Element element(InputStream body, String localName) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return (Element) factory.newDocumentBuilder().parse(body).getElementsByTagNameNS("*", localName).item(0);
		} catch (Exception e) {
			return null;
		}
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}
}
