package com.raltafen.clm.cryptolib;

/* Stand-in for the cryptolib error raised when the card's PIN was not presented (code CRYPTO_PIN_ABSENT). */
public class UnsignedCardException extends CryptoLibException {

	private static final long serialVersionUID = 1L;

	public UnsignedCardException(String message) {
		super("CRYPTO_PIN_ABSENT", message, null);
	}
}
