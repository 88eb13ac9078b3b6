/*
 * Checks that a SecureSession's public key decodes as an X.509 RSA key and that encrypt followed
 * by decrypt turns base64 input back into the plain text; data that cannot be decrypted and input
 * that is not base64 each raise CLMSecurityException.
 */
package com.raltafen.clm.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SecureSessionTest {

	@Test
	void encryptsForItsPublicKeyAndDecryptsBack() throws Exception {
		SecureSession session = SecureSession.getSession();
		KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(session.getPublicKey())));
		// encrypt takes the base64 form of the plain bytes, while decrypt returns the decoded
		// text.
		String data = Base64.getEncoder().encodeToString("code PIN 1234".getBytes(StandardCharsets.UTF_8));
		assertEquals("code PIN 1234", session.decrypt(session.encrypt(data)));
		assertThrows(CLMSecurityException.class, () -> session.decrypt("bm90IGVuY3J5cHRlZA=="));
		assertThrows(CLMSecurityException.class, () -> session.encrypt("not base64 !"));
	}
}
