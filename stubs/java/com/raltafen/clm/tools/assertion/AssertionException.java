package com.raltafen.clm.tools.assertion;

import java.util.Arrays;

/* Stand-in for the assertion library's error: a message, or a code with its cause and arguments. */
public class AssertionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public AssertionException(String message) {
		super(message);
		this.code = null;
	}

	public AssertionException(String code, Throwable cause, Object... args) {
		super(args.length == 0 ? code : code + " : " + Arrays.toString(args), cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
