/*
 * Tests how CLMSecurityContext.get chooses a context, and how initFromMap and the access-mode
 * setter fill one in. The first test registers a provider, then removes it and switches on
 * HTTP-client mode and then single-client mode, checking which instance get returns at each step
 * and on other threads. The mode switches are shared state reached through throwaway instances, so
 * reset clears them after each test to keep the tests independent.
 */
package com.raltafen.clm.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.security.resip.ResipDaemonClient.Platform;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CLMSecurityContextTest {

	@AfterEach
	void reset() {
		CLMSecurityContext.setSecurityContextProvider(null);
		CLMSecurityContext.setThreadLocalHttpSession(null);
		// setSingleClient and setHttpClient act on state shared by all instances; a fresh instance
		// is used only to reach that state.
		new CLMSecurityContext().setSingleClient(false);
		new CLMSecurityContext().setHttpClient(false);
	}

	private static HttpSession session(String id) {
		Map<String, Object> attributes = new HashMap<>();
		// A dynamic proxy stands in for HttpSession: getId returns the given id, attributes live
		// in a private map, and every other method returns null.
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getId" -> id;
				case "getAttribute" -> attributes.get(args[0]);
				case "setAttribute" -> attributes.put((String) args[0], args[1]);
				default -> null;
				});
	}

	@Test
	void providerThenSingleClientThenSessionThenThread() throws Exception {
		CLMSecurityContext provided = new CLMSecurityContext();
		CLMSecurityContext.setSecurityContextProvider(() -> provided);
		assertSame(provided, CLMSecurityContext.get());
		CLMSecurityContext.setSecurityContextProvider(null);

		// With no provider and neither mode on, get returns the same context on one thread and a
		// different context on another thread.
		CLMSecurityContext perThread = CLMSecurityContext.get();
		assertSame(perThread, CLMSecurityContext.get());
		assertNotSame(perThread, CompletableFuture.supplyAsync(CLMSecurityContext::get).get());

		new CLMSecurityContext().setHttpClient(true);
		// In HTTP-client mode, get throws when no session is bound to the thread.
		assertThrows(CLMSecurityRuntimeException.class, CLMSecurityContext::get);
		CLMSecurityContext.setThreadLocalHttpSession(session("S1"));
		CLMSecurityContext first = CLMSecurityContext.get();
		// The context takes the session id and is returned again while the same session stays
		// bound; binding another session gives another context.
		assertEquals("S1", first.getSessionId());
		assertSame(first, CLMSecurityContext.get());
		CLMSecurityContext.setThreadLocalHttpSession(session("S2"));
		assertNotSame(first, CLMSecurityContext.get());

		new CLMSecurityContext().setSingleClient(true);
		CLMSecurityContext shared = CLMSecurityContext.get();
		// Single-client mode returns one instance across threads, even with HTTP-client mode on
		// and a session still bound.
		assertSame(shared, CompletableFuture.supplyAsync(CLMSecurityContext::get).get());
	}

	@Test
	void initFromMapAndAccessMode() {
		// Lower-case "rest" maps to Platform.REST, so the type name is matched regardless of case.
		CLMSecurityContext.initFromMap(Map.of(CPSAccessMode.RESIP_SERVER_URL, "http://127.0.0.1:9",
				CPSAccessMode.RESIP_DAEMON_ID, "D1", CPSAccessMode.RESIP_CONFIG_DIR, "/tmp",
				CPSAccessMode.RESIP_SERVER_TYPE, "rest"));
		CLMSecurityContext context = CLMSecurityContext.get();
		assertEquals("http://127.0.0.1:9", context.getResipServerURL());
		assertEquals("D1", context.getResipDaemonId());
		assertEquals("/tmp", context.getResipConfigDir());
		assertEquals(Platform.REST, context.getResipServerType());
		// A second initFromMap changes only the keys it contains: the server type switches to
		// XMLRPC and the daemon id stays D1.
		CLMSecurityContext.initFromMap(Map.of(CPSAccessMode.RESIP_SERVER_TYPE, "xmlrpc"));
		assertEquals(Platform.XMLRPC, context.getResipServerType());
		assertEquals("D1", context.getResipDaemonId());

		context.setCpsAccessModeFromName("daemon");
		assertEquals(CPSAccessMode.DAEMON, context.getCpsAccessMode());
		// An unknown name leaves the previous access mode in place rather than clearing it.
		context.setCpsAccessModeFromName("unknown");
		assertEquals(CPSAccessMode.DAEMON, context.getCpsAccessMode());
	}
}
