package com.raltafen.clm.cryptolib;

/* Stand-in for the cryptolib key kinds, with their entry names in the card's PKCS#12 file. */
public enum CertificateType {
	AUTHENTICATION("authentification"), SIGNATURE("signature");

	final String alias;

	CertificateType(String alias) {
		this.alias = alias;
	}
}
