package com.raltafen.clm.security;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Generic exception for all CLM library
 */
public class CLMSecurityException extends Exception {

    private static final long serialVersionUID = 1131905776771075570L;

    /**
     * Labels always come from the French bundle, whatever the JVM default locale.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.raltafen.clm.security.i18n.exception", Locale.FRENCH);

    /**
     * Business error code
     */
    private String code;

    /**
     * Constructor
     *
     * @param code Business error code
     * @param args optional parameters to format the message (Use String.format format)
     */
    public CLMSecurityException(String code, Object... args) {
        // The message is the resolved label, while the raw code is kept apart so callers can test
        // it.
        super(getErrorLabel(code, args));
        this.code = code;
    }

    /**
     * Constructor
     * 
     * @param code
     * @param e
     * @param args
     */
    public CLMSecurityException(String code, Throwable e, Object... args) {
        super(getErrorLabel(code, args), e);
        this.code = code;
    }

    /**
     * Get the label for the business code
     *
     * @param code business code
     * @param args optional parameters to format the message (Use String.format format)
     * @return the message
     */
    private static String getErrorLabel(String code, Object... args) {
        // A missing key or a format/argument mismatch makes the code itself the message, so
        // building the exception never throws.
        try {
            return String.format(BUNDLE.getString(code), args);
        } catch (Exception e) {
            return code;
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
