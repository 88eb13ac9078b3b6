package com.raltafen.clm.security.certificate;

import com.raltafen.clm.security.CLMSecurityException;

import java.security.cert.X509Certificate;

/**
 * This interface defines the X509 Certificate Checker.
 *
 */
public interface X509CertificateChecker {

    /**
     * Check if the certificate used is revoked.
     * 
     * @param certificate      the certificate to check
     * @param certificateIssuer the certificate authority to use to check the certificate
     * @throws CLMSecurityException if the certificate is revoked
     */
    void checkCertificateRevocation(X509Certificate certificate, X509Certificate certificateIssuer)
            throws CLMSecurityException;
}
