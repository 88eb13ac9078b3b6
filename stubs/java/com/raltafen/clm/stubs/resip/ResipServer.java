package com.raltafen.clm.stubs.resip;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.ResipDaemonBridge;
import com.raltafen.clm.security.resip.entity.FseIo;
import com.raltafen.clm.security.resip.entity.Method;
import com.raltafen.clm.security.resip.entity.TokenResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.xml.bind.JAXB;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the RESIP server, on loopback: {@code GET /get-token?idJfse=&editorKey=&editorName=} gives a JWT
 * (HS256, payload {@code sub} = idJfse, {@code exp}, in the basic base64 the client reads) valid 10 minutes;
 * {@code POST /init} takes the FseIo with {@code Authorization: Bearer <token>}, decodes the DaemonInput XML of
 * {@code method.parameters.genericCall.buffer} (or {@code signAssertion.buffer}), hands it to this project's
 * {@code ResipDaemonBridge.clmGenericCall}, as the daemon host does, and answers the FseIo with the daemon's answer
 * base64-encoded in {@code method.output.buffer}. A bad or expired token, an integrator other than the accepted one or
 * a call without buffer gets a JFSE exception in {@code method.lstException}; a call for another daemon than the one
 * connected (when given) gets {@code <errorGLOBAL>9999</errorGLOBAL>}. The daemon reads {@code lecteurSV.xml} from
 * the working directory. The PIN, when given ({@code -Dcps.pin}), is the one entered on the daemon's machine: it goes
 * into each call that carries none.
 * <p>
 * {@code java ... ResipServer <port> <idJfse> <integratorName> <integratorKey> [daemonId]}
 */
public class ResipServer {

	private static final long TOKEN_LIFETIME = 600;
	private static final Base64.Encoder B64 = Base64.getEncoder();

	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private final ResipDaemonBridge bridge = new ResipDaemonBridge();
	private final byte[] secret = new byte[32];
	private final HttpServer server;
	private final String idJfse;
	private final String integratorName;
	private final String integratorKey;
	private final String daemonId;
	private final String pin;

	public ResipServer(int port, String idJfse, String integratorName, String integratorKey, String daemonId, String pin)
			throws IOException {
		this.idJfse = idJfse;
		this.integratorName = integratorName;
		this.integratorKey = integratorKey;
		this.daemonId = daemonId;
		this.pin = pin;
		new SecureRandom().nextBytes(secret);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/get-token", this::getToken);
		server.createContext("/init", this::init);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void getToken(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String id = query.get("idJfse");
		if (id == null || id.isBlank() || !query.containsKey("editorKey") || !query.containsKey("editorName")) {
			send(exchange, 400, "{}".getBytes());
			return;
		}
		String header = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
		String payload = B64.encodeToString(mapper.writeValueAsBytes(Map.of("sub", id, "jti", UUID.randomUUID().toString(),
				"exp", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME)));
		TokenResponse response = new TokenResponse();
		response.setToken(header + "." + payload + "." + sign(header + "." + payload));
		send(exchange, 200, mapper.writeValueAsBytes(response));
	}

	private void init(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "{}".getBytes());
			return;
		}
		FseIo fseIo = mapper.readValue(exchange.getRequestBody(), FseIo.class);
		Method method = fseIo.getMethod() != null ? fseIo.getMethod() : new Method();
		fseIo.setMethod(method);
		String buffer = buffer(method.getParameters());
		method.setParameters(null);
		method.setOutput(new Method.Output());
		if (!validToken(exchange.getRequestHeaders().getFirst("Authorization"), fseIo.getIdJfse())) {
			method.setLstException(List.of(jfseException("JFSE_AUTH_001", "Jeton absent, invalide ou expiré", "get-token")));
		} else if (fseIo.getIntegrator() == null || !Objects.equals(idJfse, fseIo.getIdJfse())
				|| !Objects.equals(integratorName, fseIo.getIntegrator().getName())
				|| !Objects.equals(integratorKey, fseIo.getIntegrator().getKey())) {
			method.setLstException(List.of(jfseException("JFSE_AUTH_002", "Intégrateur inconnu", "idJfse=" + fseIo.getIdJfse())));
		} else if (buffer == null) {
			method.setLstException(List.of(jfseException("JFSE_PARAM_001", "Paramètre absent", method.getName())));
		} else if (daemonId != null && (fseIo.getCardReader() == null || !daemonId.equals(fseIo.getCardReader().getId()))) {
			// aucun daemon connecte sous cet identifiant
			method.getOutput().setBuffer(B64.encodeToString("<response><errorGLOBAL>9999</errorGLOBAL></response>".getBytes()));
		} else {
			String answer = bridge.clmGenericCall(withPin(new String(Base64.getDecoder().decode(buffer), StandardCharsets.UTF_8)));
			method.getOutput().setBuffer(answer == null ? null : B64.encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
		}
		send(exchange, 200, mapper.writeValueAsBytes(fseIo));
	}

	private static String buffer(Object parameters) {
		if (parameters instanceof Map<?, ?> map) {
			Object call = map.get("genericCall") != null ? map.get("genericCall") : map.get("signAssertion");
			if (call instanceof Map<?, ?> c && c.get("buffer") instanceof String buffer) {
				return buffer;
			}
		}
		return null;
	}

	/** Le PIN saisi sur le poste du daemon, pour un appel qui n'en porte pas. */
	private String withPin(String xml) {
		if (pin == null) {
			return xml;
		}
		DaemonInput input = JAXB.unmarshal(new StringReader(xml), DaemonInput.class);
		if (input.getPinCode() != null) {
			return xml;
		}
		input.setPinCode(pin);
		StringWriter writer = new StringWriter();
		JAXB.marshal(input, writer);
		return writer.toString();
	}

	private boolean validToken(String authorization, String jfse) {
		try {
			String[] parts = authorization.substring("Bearer ".length()).split("\\.");
			if (!MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(), parts[2].getBytes())) {
				return false;
			}
			Map<String, Object> payload = mapper.readValue(Base64.getDecoder().decode(parts[1]), Map.class);
			return ((Number) payload.get("exp")).longValue() > System.currentTimeMillis() / 1000 && Objects.equals(jfse, payload.get("sub"));
		} catch (Exception e) {
			return false;
		}
	}

	private String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			return B64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Method.JfseException jfseException(String code, String description, String details) {
		Method.JfseException exception = new Method.JfseException();
		exception.setCode(code);
		exception.setDescription(description);
		exception.setSource("RESIP");
		exception.setDetails(details);
		return exception;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		ResipServer server = new ResipServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args.length > 4 ? args[4] : null,
				System.getProperty("cps.pin"));
		System.out.println("RESIP server stand-in on http://127.0.0.1:" + server.getPort());
	}
}
