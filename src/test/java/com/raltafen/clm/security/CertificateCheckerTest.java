/*
 * Tests CertificateChecker against a test PKI that publishes CRLs in an LDAP directory. A server
 * certificate passes the HTTPS check, and a revoked certificate is refused with the revocation
 * message. An out-of-date certificate, the CA itself, and the certificate and CRL variants made
 * with the helpers' true flag are each refused with SEC_CERT_001.
 */
package com.raltafen.clm.security;

import static com.raltafen.clm.security.certificate.TestPki.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.security.certificate.TestPki;
import com.sun.net.httpserver.HttpsServer;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertificateCheckerTest {

	@Test
	void serverCertificateCheckedAgainstTrustStoreAndLdapCrl() throws Exception {
		TestPki pki = TestPki.get();
		String ldap = pki.ldap("checker");
		// Made with a null directory argument, unlike the server certificate; the checker reaches
		// the directory through setFallbackCrlUrl.
		X509Certificate revoked = pki.cert(null, null, 30, false);
		pki.revoke(revoked);
		pki.publish(ldap, pki.crl(false));
		CertificateChecker checker = new CertificateChecker(pki.trustStorePath, TestPki.PWD);
		checker.setFallbackCrlUrl(ldap);
		HttpsServer server = pki.https(pki.cert(ldap, null, 30, false));
		try {
			checker.checkServerCertificate(pki.client(), TestPki.https(server));
		} finally {
			server.stop(0);
		}
		CLMSecurityException e = assertThrows(CLMSecurityException.class, () -> checker.checkCertTrusted(revoked));
		assertEquals("Erreur de validation du certificat : Le certificat est révoqué", e.getMessage());
		// A negative validity argument makes checkValidity fail.
		assertEquals("SEC_CERT_001", code(() -> checker.checkValidity(pki.cert(ldap, null, -1, false))));
		assertEquals("SEC_CERT_001", code(() -> checker.checkCertTrusted(pki.ca)));
		assertEquals("SEC_CERT_001", code(() -> checker.checkCertTrusted(pki.cert(ldap, null, 30, true))));
		assertEquals("SEC_CERT_001", code(() -> checker.checkCRLTrusted(pki.crl(true))));
	}

	@Test
	void trustStoreCaWithoutKeyUsageAcceptedDirectoryWithoutCrlRefused() throws Exception {
		TestPki pki = TestPki.get();
		String ldap = pki.ldap("nokeyusage");
		X509Certificate revoked = pki.cert(ldap, null, 30, false);
		pki.revoke(revoked);
		pki.publish(ldap, pki.crl(false));
		// The trust store holds only a CA that lacks the key-usage extension, and its CRL and
		// certificates are still accepted.
		CertificateChecker checker = new CertificateChecker(TestPki.path(TestPki.store(pki.caWithoutKeyUsage())), TestPki.PWD);
		checker.checkCRLTrusted(pki.crl(false));
		checker.checkCertTrusted(pki.cert(ldap, null, 30, false));
		assertEquals("Erreur de validation du certificat : Le certificat est révoqué",
				assertThrows(CLMSecurityException.class, () -> checker.checkCertTrusted(revoked)).getMessage());
		String empty = pki.ldap("nocrl");
		// A directory that holds no CRL makes a certificate pointing to it fail with SEC_CERT_001
		// instead of passing unchecked.
		pki.publish(empty, null);
		assertEquals("SEC_CERT_001", code(() -> checker.checkCertTrusted(pki.cert(empty, null, 30, false))));
	}
}
