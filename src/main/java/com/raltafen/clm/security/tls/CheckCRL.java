/*
 * Checks one X.509 certificate against a CRL file using one CertificateFactory created at class
 * load. A null file skips the check. A revoked certificate is logged and raises the checked
 * SEC_003 exception, while a CRL file that cannot be opened, read or parsed raises an unchecked
 * SEC_002 exception.
 */
package com.raltafen.clm.security.tls;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.CLMSecurityRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class CheckCRL {

	private static final Logger LOGGER = Logger.getLogger(CheckCRL.class);

	private static final CertificateFactory CF;

	static {
		try {
			// If no X.509 factory is available, the static initializer throws and the class fails
			// to load.
			CF = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			throw new CLMSecurityRuntimeException("SEC_002", e, e.getMessage());
		}
	}

	public static void checkCRL(X509Certificate cert, File crlFile) throws CLMSecurityException {
		if (crlFile != null) {
			// try-with-resources closes the stream on every exit, including the revocation throw.
			try (FileInputStream in = new FileInputStream(crlFile)) {
				CRL crl = CF.generateCRL(in);

				if (crl.isRevoked(cert)) {
					LOGGER.error("Certificate is revoked : " + cert);
					throw new CLMSecurityException("SEC_003");
				}
			} catch (CRLException e) {
				throw new CLMSecurityRuntimeException("SEC_002", e, e.getMessage());
			} catch (IOException e) {
				throw new CLMSecurityRuntimeException("SEC_002", e, e.getMessage());
			}
		}
	}
}
