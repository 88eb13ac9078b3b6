/*
 * Tests LegacyX509CertificateChecker with CRLs from a TestPki. Certificates point at an HTTP or an
 * LDAP CRL. Revoked certificates give SEC_CERT_002, and a second HTTP check must not fetch again.
 * A CRL signed by another key, or one that cannot be found, gives SEC_CERT_001.
 */
package com.raltafen.clm.security.certificate;

import static com.raltafen.clm.security.certificate.TestPki.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class LegacyX509CertificateCheckerTest {

	@Test
	void crlOverHttpAndLdapThenFromTheDiskCache() throws Exception {
		TestPki pki = TestPki.get();
		LegacyX509CertificateChecker checker = new LegacyX509CertificateChecker(pki.trustStore);
		// The query is dropped when TestPki counts hits, so hits(http) counts requests for the
		// legacy CRL path whatever the query.
		String http = pki.http("legacy.crl?binary");
		while (!Base64.getEncoder().encodeToString(http.getBytes()).contains("/")) {
			http = http.replace("legacy", "legacy_"); // moves the '?' until the standard base64 holds a '/'
		}
		String ldap = pki.ldap("legacy");
		X509Certificate good = pki.cert(http, null, 30, false);
		X509Certificate revoked = pki.cert(http, null, 30, false);
		X509Certificate revokedLdap = pki.cert(ldap, null, 30, false);
		// Revocation must come before publish, since crl() lists only the serials revoked at the
		// time it is called.
		pki.revoke(revoked);
		pki.revoke(revokedLdap);
		pki.publish(http, pki.crl(false));
		pki.publish(ldap, pki.crl(false));

		checker.checkCertificateRevocation(good, pki.ca);
		assertEquals("SEC_CERT_002", code(() -> checker.checkCertificateRevocation(revoked, pki.ca)));
		assertEquals(1, pki.hits(http), "second read from the disk cache");
		assertEquals("SEC_CERT_002", code(() -> checker.checkCertificateRevocation(revokedLdap, pki.ca)));
		// A certificate issued after publishing has a serial absent from the LDAP CRL, so it
		// passes.
		checker.checkCertificateRevocation(pki.cert(ldap, null, 30, false), pki.ca);
	}

	@Test
	void noUsableCrlOrUntrustedCrlRefused() throws Exception {
		TestPki pki = TestPki.get();
		LegacyX509CertificateChecker checker = new LegacyX509CertificateChecker(pki.trustStore);
		String forged = pki.http("forged.crl");
		pki.publish(forged, pki.crl(true));
		assertEquals("SEC_CERT_001", code(() -> checker.checkCertificateRevocation(pki.cert(forged, null, 30, false), pki.ca)));
		// none.crl is never published, so the HTTP server answers 404 and no CRL can be read.
		assertEquals("SEC_CERT_001", code(() -> checker.checkCertificateRevocation(pki.cert(pki.http("none.crl"), null, 30, false), pki.ca)));
	}
}
