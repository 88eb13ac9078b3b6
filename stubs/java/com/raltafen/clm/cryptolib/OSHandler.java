package com.raltafen.clm.cryptolib;

/* Stand-in for the cryptolib OS handler: the libraries' paths come from the system properties
 * cryptolib.card (the CPS card, a PKCS#12 file) and cryptolib.mica (the MICA library); when unset, a path naming
 * no file (not "": since JDK 24 new File("").exists() is true, the current directory). */
public enum OSHandler {
	INSTANCE;

	private static final String ABSENT = "/cryptolib-absent/none";

	private final OS os = new OS();

	public OS getOS() {
		return os;
	}

	public static class OS {

		public String getCryptoLib() {
			return System.getProperty("cryptolib.card", ABSENT);
		}

		public String getMicaLib() {
			return System.getProperty("cryptolib.mica", ABSENT);
		}
	}
}
