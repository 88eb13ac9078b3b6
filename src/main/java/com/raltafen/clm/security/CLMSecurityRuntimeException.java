/*
 * Unchecked exception whose message is looked up by error code in a French resource bundle and
 * then formatted with the given arguments using String.format.
 */
package com.raltafen.clm.security;

import java.util.Locale;
import java.util.ResourceBundle;

public class CLMSecurityRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1131905776771075570L;

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
			"com.raltafen.clm.security.i18n.exception", Locale.FRENCH);

	public CLMSecurityRuntimeException(String code, Object... args) {
		super(getErrorLabel(code, args));
	}

	public CLMSecurityRuntimeException(String code, Throwable e,
			Object... args) {
		super(getErrorLabel(code, args), e);
	}

	public CLMSecurityRuntimeException(Throwable e) {
		super(e);
	}

	/**
	 * Any failure, whether a missing key or a format mismatch, falls back to using the code itself
	 * as the message, so building the exception never throws.
	 */
	private static String getErrorLabel(String code, Object... args) {
		try {
			return String.format(BUNDLE.getString(code), args);
		} catch (Exception e) {
			return code;
		}
	}

}
