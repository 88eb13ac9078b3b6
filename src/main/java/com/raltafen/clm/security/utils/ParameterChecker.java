package com.raltafen.clm.security.utils;

import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.CLMSecurityException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ParameterChecker.
 */

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ParameterChecker {

	/** The Constant SEC_DAEMON_MISSING_PARAM. */
	private static final String SEC_DAEMON_MISSING_PARAM = "SEC_DAEMON_MISSING_PARAM";

	/**
	 * check resip parameters.
	 *
	 * @param securityContext the security context
	 * @throws CLMSecurityException when a parameter is missing
	 */
	public static void checkResipParameters(CLMSecurityContext securityContext) throws CLMSecurityException {
		// Checked in this order, so the exception names only the first blank parameter, under the
		// name given here.
		checkParameter(securityContext.getResipServerURL(), "resipServerUrl");
		checkParameter(securityContext.getResipDaemonId(), "resipDaemonId");
		checkParameter(securityContext.getResipJfseId(), "idJfse");
		checkParameter(securityContext.getResipIntegratorName(), "integratorName");
		checkParameter(securityContext.getResipIntegratorKey(), "integratorKey");
	}

	/**
	 * Check parameter.
	 *
	 * @param value     the value
	 * @param parameter the parameter
	 * @throws CLMSecurityException the CLM security exception
	 */
	private static void checkParameter(String value, String parameter) throws CLMSecurityException {
		// Null, empty and whitespace-only values all count as missing.
		if (StringUtils.isBlank(value)) {
			throw new CLMSecurityException(SEC_DAEMON_MISSING_PARAM, parameter);
		}
	}

}
