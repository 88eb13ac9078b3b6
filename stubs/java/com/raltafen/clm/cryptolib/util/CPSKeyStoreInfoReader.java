package com.raltafen.clm.cryptolib.util;

import com.raltafen.clm.cryptolib.CertificateType;
import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;

/* Stand-in for the cryptolib key store reader: the keys and certificates of the current card. */
public final class CPSKeyStoreInfoReader {

	private CPSKeyStoreInfoReader() {
	}

	public static CPSKeyStoreInfo read() throws CryptoLibException {
		return new CPSKeyStoreInfo(CryptoLibWrapper.getPrivateKey(CertificateType.SIGNATURE),
				CryptoLibWrapper.getSignatureCertificate(), CryptoLibWrapper.getAuthenticationCertificationChain());
	}
}
