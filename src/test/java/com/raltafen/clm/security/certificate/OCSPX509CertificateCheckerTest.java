/*
 * Tests OCSPX509CertificateChecker against the TestPki responder. The first test checks answers
 * for good, revoked and unknown certificates, and uses the request count to show that a
 * trust-store certificate or the CA itself is never queried. The second test feeds it refused
 * answers (try-later, wrong signing key, another serial) and a responder delegated by the CA.
 */
package com.raltafen.clm.security.certificate;

import static com.raltafen.clm.security.certificate.TestPki.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.security.CLMSecurityException;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class OCSPX509CertificateCheckerTest {

	/**
	 * Prefix of every CLMSecurityException message checked here; the status text follows it.
	 */
	private static final String ERROR = "Erreur de validation du certificat : ";

	@Test
	void responderInTheCertificateAsked() throws Exception {
		TestPki pki = TestPki.get();
		String ocsp = pki.http("ocsp");
		X509Certificate good = pki.cert(null, ocsp, 30, false);
		X509Certificate revoked = pki.cert(null, ocsp, 30, false);
		X509Certificate pinned = pki.cert(null, ocsp, 30, false);
		pki.revoke(revoked);
		// pinned is in the checker's trust store, so it is exempt from the OCSP lookup, as the hit
		// count below shows.
		OCSPX509CertificateChecker checker = new OCSPX509CertificateChecker(TestPki.store(pki.ca, pinned));

		checker.checkCertificateRevocation(good, pki.ca);
		assertEquals(ERROR + "Certificate revoked", assertThrows(CLMSecurityException.class,
				() -> checker.checkCertificateRevocation(revoked, pki.ca)).getMessage());
		assertEquals(ERROR + "Status certificate unknown", assertThrows(CLMSecurityException.class,
				() -> checker.checkCertificateRevocation(pki.cert(null, ocsp, 30, true), pki.ca)).getMessage());
		// One request each for good, revoked and forged: 3.
		assertEquals(3, pki.hits(ocsp));
		checker.checkCertificateRevocation(pinned, pki.ca);
		checker.checkCertificateRevocation(pki.ca, pki.ca);
		assertEquals(3, pki.hits(ocsp), "no request for a trust-store or CA certificate");
		// renew gives the same subject under a new serial. Putting that renewal in the trust store
		// does not exempt the revoked certificate, whose revoked answer then gives SEC_CERT_001.
		assertEquals("SEC_CERT_001", code(() -> new OCSPX509CertificateChecker(TestPki.store(pki.ca, pki.renew(revoked)))
				.checkCertificateRevocation(revoked, pki.ca)), "a trust-store certificate of the same subject is another certificate");
	}

	@Test
	void answerWithoutGoodStatusForTheCertificateRefused() throws Exception {
		TestPki pki = TestPki.get();
		OCSPX509CertificateChecker checker = new OCSPX509CertificateChecker(TestPki.store(pki.ca));
		assertEquals("SEC_CERT_OSCP_ERROR", code(() -> checker.checkCertificateRevocation(pki.cert(null, pki.http("later/ocsp"), 30, false), pki.ca)));
		X509Certificate revoked = pki.cert(null, pki.http("rogue/ocsp"), 30, false);
		pki.revoke(revoked);
		// The rogue responder says good but signs with a key that is not the CA's, so the revoked
		// certificate must not pass as good.
		assertEquals("SEC_CERT_OSCP_ERROR", code(() -> checker.checkCertificateRevocation(revoked, pki.ca)), "signed by another key");
		X509Certificate other = pki.cert(null, pki.http("other/ocsp"), 30, false);
		pki.revoke(other);
		assertEquals("SEC_CERT_OSCP_ERROR", code(() -> checker.checkCertificateRevocation(other, pki.ca)), "answer for another certificate");
		String delegated = pki.http("delegated/ocsp");
		// The delegated responder is a CA-issued certificate with the OCSP-signing purpose, so its
		// good answer is accepted and its revoked answer below gives SEC_CERT_001.
		checker.checkCertificateRevocation(pki.cert(null, delegated, 30, false), pki.ca);
		X509Certificate revokedToo = pki.cert(null, delegated, 30, false);
		pki.revoke(revokedToo);
		assertEquals("SEC_CERT_001", code(() -> checker.checkCertificateRevocation(revokedToo, pki.ca)));
	}
}
