/*
 * Checks that checkResipParameters rejects a context whose integrator name is blank, naming
 * integratorName with code SEC_DAEMON_MISSING_PARAM, and accepts the context once the name and key
 * are set.
 */
package com.raltafen.clm.security.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.CLMSecurityException;

import org.junit.jupiter.api.Test;

class ParameterCheckerTest {

	@Test
	void namesTheFirstMissingParameter() throws Exception {
		CLMSecurityContext context = new CLMSecurityContext();
		context.setResipServerURL("http://127.0.0.1:9");
		context.setResipDaemonId("D1");
		context.setResipJfseId("J1");
		// A single space counts as missing, just as null would.
		context.setResipIntegratorName(" ");
		CLMSecurityException e = assertThrows(CLMSecurityException.class, () -> ParameterChecker.checkResipParameters(context));
		assertEquals("SEC_DAEMON_MISSING_PARAM", e.getCode());
		assertTrue(e.getMessage().endsWith(": integratorName"), e.getMessage());
		context.setResipIntegratorName("editeur");
		context.setResipIntegratorKey("cle");
		ParameterChecker.checkResipParameters(context);
	}
}
