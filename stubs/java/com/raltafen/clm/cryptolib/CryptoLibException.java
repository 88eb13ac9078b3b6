package com.raltafen.clm.cryptolib;

/* Stand-in for the cryptolib error: a coded failure of the card (codes: see CryptoLibWrapper). */
public class CryptoLibException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public CryptoLibException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
