package com.raltafen.clm.cryptolib;

/* Stand-in for the cryptolib OS handler: the libraries' paths come from the system properties
 * cryptolib.card (the CPS card, a PKCS#12 file) and cryptolib.mica (the MICA library); "" when unset. */
public enum OSHandler {
	INSTANCE;

	private final OS os = new OS();

	public OS getOS() {
		return os;
	}

	public static class OS {

		public String getCryptoLib() {
			return System.getProperty("cryptolib.card", "");
		}

		public String getMicaLib() {
			return System.getProperty("cryptolib.mica", "");
		}
	}
}
