/*
 * Writes a TestPki CRL to a temporary file and runs CheckCRL.checkCRL against it: a fresh
 * certificate passes, and the revoked one fails with SEC_003.
 */
package com.raltafen.clm.security.tls;

import static com.raltafen.clm.security.certificate.TestPki.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltafen.clm.security.certificate.TestPki;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CheckCRLTest {

	@Test
	void revokedCertificateOfTheCrlFileRefused() throws Exception {
		TestPki pki = TestPki.get();
		X509Certificate revoked = pki.cert(null, null, 30, false);
		pki.revoke(revoked);
		File file = File.createTempFile("check", ".crl");
		try {
			Files.write(file.toPath(), pki.crl(false).getEncoded());
			// Made with the same arguments as the revoked certificate, so only the revocation
			// tells the two apart.
			CheckCRL.checkCRL(pki.cert(null, null, 30, false), file);
			assertEquals("SEC_003", code(() -> CheckCRL.checkCRL(revoked, file)));
		} finally {
			file.delete();
		}
	}
}
