/*
 * Checks ServerCertificateChecker.checkServerCertificate against TestPki HTTPS servers whose
 * certificates name a CRL point, name none, or name an address without a host. A revoked
 * certificate must fail with SEC_CERT_002, whether its CRL comes from its own point or from the
 * default CRL passed as the third argument, and the CA's CRL must be read as well.
 */
package com.raltafen.clm.security.tls;

import static com.raltafen.clm.security.certificate.TestPki.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltafen.clm.security.certificate.TestPki;
import com.sun.net.httpserver.HttpsServer;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class ServerCertificateCheckerTest {

	@Test
	void eachCertificateOfTheChainCheckedOnItsCrl() throws Exception {
		TestPki pki = TestPki.get();
		String crl = pki.http("chain.crl");
		X509Certificate revoked = pki.cert(crl, null, 30, false);
		X509Certificate noPoint = pki.cert(null, null, 30, false);
		pki.revoke(revoked);
		pki.revoke(noPoint);
		// Both revocations go into the one CRL published at chain.crl, which also serves as the
		// default CRL for the certificate without a point.
		pki.publish(crl, pki.crl(false));
		HttpsServer good = pki.https(pki.cert(crl, null, 30, false));
		HttpsServer bad = pki.https(revoked);
		HttpsServer none = pki.https(noPoint);
		// The count is taken before the checks so that exactly one more read of ca.crl can be
		// asserted after the bad server.
		int caCrlReads = pki.hits(pki.http("ca.crl"));
		try {
			ServerCertificateChecker.checkServerCertificate(pki.client(), TestPki.https(good), null);
			assertEquals("SEC_CERT_002", code(() -> ServerCertificateChecker.checkServerCertificate(pki.client(), TestPki.https(bad), null)));
			assertEquals(caCrlReads + 1, pki.hits(pki.http("ca.crl")), "the CA of the chain checked too");
			assertEquals("SEC_CERT_002", code(() -> ServerCertificateChecker.checkServerCertificate(pki.client(), TestPki.https(none), crl)),
					"no CRL point: checked on the default CRL");
		} finally {
			good.stop(0);
			bad.stop(0);
			none.stop(0);
		}
	}

	@Test
	void crlAddressWithoutHostDoesNotStopTheCheck() throws Exception {
		TestPki pki = TestPki.get();
		// The only CRL point is an ldap address without a host; the check must end without an
		// exception.
		HttpsServer server = pki.https(pki.cert("ldap:///cn=none,o=pki", null, 30, false));
		try {
			ServerCertificateChecker.checkServerCertificate(pki.client(), TestPki.https(server), null);
		} finally {
			server.stop(0);
		}
	}
}
