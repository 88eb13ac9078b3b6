/*
 * Tests LectureResip and ResipDaemonBridge against a LocalResipServer on a free port.
 * LectureResip.INSTANCE is a shared singleton whose port is pointed at that server and reset to
 * 8083 after each test. The first test reads the card data, then shows how each read behaves once
 * the server is gone. The second test sends CHECK and MICA requests as JAXB XML through the bridge
 * and compares card serials.
 */
package com.raltafen.clm.security.resip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.TestCard;
import com.raltafen.clm.security.resip.DaemonInput.Function;
import com.raltafen.clm.stubs.localresip.LocalResipServer;
import com.sun.net.httpserver.HttpServer;

import jakarta.xml.bind.JAXB;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LectureResipTest {

	/**
	 * Serial of the card held by the local server; the second test compares other serials against
	 * it.
	 */
	static final String VITALE_SERIAL = "0601234567";

	/** The local RESIP stand-in holding the cards of stubs/localresip.properties. */
	static HttpServer startLocalResip() throws Exception {
		// The basedir property, or "../.." when unset, locates stubs/localresip.properties
		// relative to the working directory.
		return LocalResipServer.start(0, Path.of(System.getProperty("basedir", "../.."), "stubs", "localresip.properties"));
	}

	@AfterEach
	void restorePort() {
		// The instance outlives each test, so the port set in a test would otherwise point later
		// tests at a stopped server.
		LectureResip.INSTANCE.setPort("8083");
	}

	@Test
	void readsTheCardsOfTheLocalServerElseNullOrError() throws Exception {
		LectureResip resip = LectureResip.INSTANCE;
		HttpServer server = startLocalResip();
		try {
			resip.setPort(String.valueOf(server.getAddress().getPort()));
			assertEquals(TestCard.ID_NAT_PS, resip.lecturePS());
			assertEquals("991000017", resip.lectureIdentifiantFacturation());
			LectureResip.Vitale v = resip.lectureVitale();
			// The thirteen card fields joined by single spaces, in getter order, so one string
			// shows which field differs.
			assertEquals(VITALE_SERIAL + " 1800175123456 39 01 751 0001 DUPONT JEAN 19800115 0 1800175123456 39 20200101",
					String.join(" ", v.getNumSerie(), v.getMatricule(), v.getMatriculeCle(), v.getRegime(), v.getOrganisme(),
							v.getCentre(), v.getAssureNomFamille(), v.getAssurePrenom(), v.getAssureDateNai(),
							v.getAssureQualite(), v.getNirCertifie(), v.getNirCertifieCle(), v.getNirCertifieDate()));
			assertEquals("CLM-RESIP-0001", resip.getDaemonId());
		} finally {
			server.stop(0);
		}
		// With the server stopped, the PS and billing reads return null, while the card read and
		// the daemon id throw CLMSecurityException.
		assertNull(resip.lecturePS());
		assertNull(resip.lectureIdentifiantFacturation());
		assertThrows(CLMSecurityException.class, resip::lectureVitale);
		assertThrows(CLMSecurityException.class, resip::getDaemonId);
	}

	@Test
	void daemonCheckAndMicaCompareTheVitaleSerial() throws Exception {
		TestCard.init();
		HttpServer server = startLocalResip();
		try {
			LectureResip.INSTANCE.setPort(String.valueOf(server.getAddress().getPort()));
			for (Function function : new Function[] { Function.CHECK, Function.MICA }) {
				// For each function, the matching serial gives OK and a different serial gives KO
				// with SEC_DAEMON_VIT_001.
				assertEquals("OK", call(function, VITALE_SERIAL).getStatus(), function.name());
				CheckResponse ko = call(function, "0600000000");
				assertEquals("KO SEC_DAEMON_VIT_001", ko.getStatus() + " " + ko.getErrorCode(), function.name());
			}
			assertEquals(TestCard.ID_NAT_PS, call(Function.CHECK, VITALE_SERIAL).getCpsCard().getInfosPS().getIdNatPS());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Builds a DaemonInput with the function, TestCard.PIN and the serial as its only argument. It
	 * marshals that to XML, passes the string to clmGenericCall, and unmarshals the reply as a
	 * CheckResponse.
	 */
	private static CheckResponse call(Function function, String serial) {
		DaemonInput input = new DaemonInput();
		input.setFunction(function);
		input.setPinCode(TestCard.PIN);
		input.getArgs().add(serial);
		StringWriter xml = new StringWriter();
		JAXB.marshal(input, xml);
		return JAXB.unmarshal(new StringReader(new ResipDaemonBridge().clmGenericCall(xml.toString())), CheckResponse.class);
	}
}
