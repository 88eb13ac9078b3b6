/*
 * Decides whether a certificate is revoked by looking it up in the CRLs that CrlCache holds for
 * it, after handing the keystore to CrlCache for CRL signature checks.
 */
package com.raltafen.clm.security.certificate;

import com.raltafen.clm.security.CLMSecurityException;

import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;

@Log4j2
public class LegacyX509CertificateChecker implements X509CertificateChecker {
    private static final String SEC_CERT_001 = "SEC_CERT_001";
    private static final String SEC_CERT_002 = "SEC_CERT_002";
    private static final String SEC_STANDARD_001 = "SEC_STANDARD_001";


    public LegacyX509CertificateChecker(KeyStore keyStore) throws CLMSecurityException {
        // The keystore is stored statically in CrlCache, so the last checker constructed sets the
        // trust list for every instance.
        CrlCache.setKeystore(keyStore);
    }

    /**
     * Check X509Certificate revocation with last downloaded CRL
     * @param certificate the X509Certificate
     * @param issuerCertificate the issuer X509Certificate
     * @throws CLMSecurityException if a parameter is missing, no CRL is available or the certificate is revoked
     */
    @Override
    public void checkCertificateRevocation(X509Certificate certificate, X509Certificate issuerCertificate) throws CLMSecurityException
    {
        if (null == certificate || null == issuerCertificate )
        {
            throw new CLMSecurityException(SEC_STANDARD_001, "missing parameter");
        }
        log.debug("Checking revocation on cert : {}", certificate.getSubjectX500Principal().getName());
        // The CRLs come from the certificate's own distribution points; issuerCertificate is only
        // checked for null.
        List<X509CRL> crls = CrlCache.get(certificate);
        // An empty list rejects the certificate rather than letting it pass, whether a download
        // failed, the disk copy held the UNAVAILABLE marker, or a CRL failed verification.
        if (CollectionUtils.isEmpty(crls))
        {
            throw new CLMSecurityException(SEC_CERT_001, "aucune CRL disponible");
        }
        for (X509CRL crl : crls) {
            // A single CRL listing the certificate is enough to reject it with SEC_CERT_002.
            if (crl.isRevoked(certificate)) {
                throw new CLMSecurityException(SEC_CERT_002);
            }
        }
    }
}
