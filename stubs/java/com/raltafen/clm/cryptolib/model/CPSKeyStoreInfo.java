package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Getter;

/* Stand-in for the cryptolib key store view: the card's keys and certificates, Java-serializable. */
@Getter
@AllArgsConstructor
public class CPSKeyStoreInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PrivateKey signaturePrivateKey;
	private final X509Certificate signatureCertificate;
	private final X509Certificate[] authenticationCertificationChain;
}
