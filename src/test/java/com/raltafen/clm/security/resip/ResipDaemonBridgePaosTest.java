/*
 * Drives the PAOS function end to end through ResipDaemonBridge.clmGenericCall against a local
 * AuthServer. A well-formed SAML AuthnRequest must come back OK, and a request that is not XML
 * must come back KO with SEC_DAEMON_PAOS_001. The default CookieHandler and the PIN are
 * process-wide, so the finally block puts them back for later tests.
 */
package com.raltafen.clm.security.resip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.security.TestCard;
import com.raltafen.clm.security.remote.PAOSData;
import com.raltafen.clm.security.resip.utils.ResipSerializer;
import com.raltafen.clm.stubs.auth.AuthServer;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import jakarta.xml.bind.JAXB;

import org.junit.jupiter.api.Test;

class ResipDaemonBridgePaosTest {

	@Test
	void paosFunctionLogsInOrGivesItsCode() throws Exception {
		TestCard.init();
		CookieHandler cookies = CookieHandler.getDefault();
		AuthServer server = new AuthServer(0, Path.of(""));
		try {
			PAOSData data = new PAOSData();
			data.setAuthenticationUrl(server.url(AuthServer.AUTHENTICATION));
			data.setAssertionConsumerServiceURL(server.url(AuthServer.CONSUMER));
			data.setAuthnRequest("<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_r1\"/>");
			data.setUserId(TestCard.ID_NAT_PS);
			assertEquals("OK", call(data).getStatus());
			// The bridge must turn this refusal into a KO answer with a code rather than let an
			// exception escape.
			data.setAuthnRequest("pas une requête");
			DaemonResponse ko = call(data);
			assertEquals("KO", ko.getStatus());
			assertEquals("SEC_DAEMON_PAOS_001", ko.getErrorCode());
			// the refused request was sent again over TLSv1.2, not over an obsolete protocol
			Field front = ResipDaemonBridge.class.getDeclaredField("cpsFrontEnd");
			Field context = CPSFrontEnd.class.getDeclaredField("sslContext");
			front.setAccessible(true);
			context.setAccessible(true);
			// getProtocol gives the name passed to SSLContext.getInstance, so this checks how the
			// static context was created, not a negotiated session.
			assertEquals("TLSv1.2", ((SSLContext) context.get(front.get(null))).getProtocol());
		} finally {
			server.stop();
			CookieHandler.setDefault(cookies);
			CryptoLibWrapper.resetPinDialog();
		}
	}

	/**
	 * Serializes the PAOSData as the single argument of a PAOS input carrying the test PIN, then
	 * reads the bridge's XML answer as the generic DaemonResponse.
	 */
	private static DaemonResponse call(PAOSData data) throws Exception {
		DaemonInput input = new DaemonInput();
		input.setFunction(DaemonInput.Function.PAOS);
		input.setPinCode(TestCard.PIN);
		input.getArgs().add(ResipSerializer.serialize(data));
		StringWriter xml = new StringWriter();
		JAXB.marshal(input, xml);
		return JAXB.unmarshal(new StringReader(new ResipDaemonBridge().clmGenericCall(xml.toString())), DaemonResponse.class);
	}
}
