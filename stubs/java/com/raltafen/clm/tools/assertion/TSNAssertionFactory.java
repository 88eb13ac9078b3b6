package com.raltafen.clm.tools.assertion;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

/* Stand-in for the assertion library's WSSE token: a wsse:Security UsernameToken (WSS 1.0) for the user
 * (empty Username when none), with a fresh nonce and its creation time. */
public class TSNAssertionFactory {

	private static final String OASIS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-";

	public String create(String userId) throws AssertionException {
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		String user = userId == null ? "" : userId.replace("&", "&amp;").replace("<", "&lt;");
		return "<wsse:Security xmlns:wsse=\"" + OASIS + "wssecurity-secext-1.0.xsd\" xmlns:wsu=\"" + OASIS
				+ "wssecurity-utility-1.0.xsd\"><wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username>"
				+ "<wsse:Nonce EncodingType=\"" + OASIS + "soap-message-security-1.0#Base64Binary\">"
				+ Base64.getEncoder().encodeToString(nonce) + "</wsse:Nonce><wsu:Created>"
				+ Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</wsu:Created></wsse:UsernameToken></wsse:Security>";
	}
}
