/* Stand-in for the local RESIP HTTP server (the card reader side of RESIP, a device) that resip.LectureResip calls:
 * GET /localLaunch?exe=SSV.lectureCartePS&... and exe=SSV.lectureCarteVitale&... answer the card's fields as
 * <stream><groupe id="G"><champ id="C">value</champ>...</groupe>...</stream>; exe=getId answers
 * <stream><serialNumber>id</serialNumber></stream>. The cards are read from a properties file given at start
 * (stubs/localresip.properties): "ps.G.C" and "vitale.G.C" for the fields, "serialNumber" for the daemon id.
 * java ... LocalResipServer <port> <data file>   (127.0.0.1 only) */
package com.raltafen.clm.stubs.localresip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class LocalResipServer {

	private LocalResipServer() {
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Local RESIP stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/localLaunch");
	}

	/**
	 * Starts the stand-in on 127.0.0.1 (port 0: chosen by the system).
	 */
	public static HttpServer start(int port, Path data) throws IOException {
		Properties cards = new Properties();
		try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
			cards.load(reader);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/localLaunch", exchange -> answer(exchange, cards));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Properties cards) throws IOException {
		String exe = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&")) {
			if (param.startsWith("exe=")) {
				exe = URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8);
			}
		}
		String body;
		if ("getId".equals(exe)) {
			body = "<stream><serialNumber>" + escape(cards.getProperty("serialNumber", "")) + "</serialNumber></stream>";
		} else if ("SSV.lectureCartePS".equals(exe)) {
			body = card(cards, "ps.");
		} else if ("SSV.lectureCarteVitale".equals(exe)) {
			body = card(cards, "vitale.");
		} else {
			body = null;
		}
		byte[] bytes = (body == null ? "unknown exe: " + exe : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", body == null ? "text/plain; charset=UTF-8" : "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * @return the stream of the card whose keys start with prefix ("G.C" after it), grouped by G
	 */
	private static String card(Properties cards, String prefix) {
		Map<String, Map<String, String>> groups = new TreeMap<>();
		for (String key : cards.stringPropertyNames()) {
			String[] ids = key.split("\\.");
			if (key.startsWith(prefix) && ids.length == 3) {
				groups.computeIfAbsent(ids[1], g -> new TreeMap<>()).put(ids[2], cards.getProperty(key));
			}
		}
		StringBuilder sb = new StringBuilder("<stream>");
		groups.forEach((groupe, champs) -> {
			sb.append("<groupe id=\"").append(escape(groupe)).append("\">");
			champs.forEach((champ, value) -> sb.append("<champ id=\"").append(escape(champ)).append("\">")
					.append(escape(value)).append("</champ>"));
			sb.append("</groupe>");
		});
		return sb.append("</stream>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
