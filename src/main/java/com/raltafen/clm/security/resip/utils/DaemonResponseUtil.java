package com.raltafen.clm.security.resip.utils;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.CLMSecurityRuntimeException;
import com.raltafen.clm.security.resip.AssertionResponse;
import com.raltafen.clm.security.resip.CheckResponse;
import com.raltafen.clm.security.resip.CommResponse;
import com.raltafen.clm.security.resip.DaemonResponse;
import com.raltafen.clm.security.resip.HandshakeResponse;
import com.raltafen.clm.security.resip.InitResponse;
import com.raltafen.clm.security.resip.NFCResponse;
import com.raltafen.clm.security.resip.SignAssertionResponse;
import com.raltafen.clm.security.resip.SignatureResponse;
import com.raltafen.clm.security.resip.StateResponse;
import com.raltafen.clm.security.resip.TSNAssertionResponse;
import com.raltafen.clm.security.resip.XadesResponse;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe utilitaire pour la gestion des réponses de RESIP.
 *
 */
public class DaemonResponseUtil {
	private DaemonResponseUtil() {
		// Hide utilities.
	}

	private static final Logger LOGGER = LogManager.getLogger(DaemonResponseUtil.class);

	private static final String ERROR_GLOBAL_9999 = "<errorGLOBAL>9999</errorGLOBAL>";

	/**
	 * Built once for every response type listed below and shared by all calls. Unmarshallers are
	 * not thread-safe, so each call creates its own.
	 */
	private static final JAXBContext jaxbContext;

	// Initialise le contexte JAXB pour la lecture des réponses.
	static {
		try {
			// Every response class the daemon may return has to be listed here. A payload whose
			// root element is not known to this context fails to unmarshal and becomes
			// SEC_DAEMON_001.
			jaxbContext = JAXBContext.newInstance(DaemonResponse.class, InitResponse.class, CheckResponse.class, AssertionResponse.class,
					XadesResponse.class, HandshakeResponse.class, StateResponse.class, SignatureResponse.class, TSNAssertionResponse.class,
					CommResponse.class, SignAssertionResponse.class, NFCResponse.class);
		} catch (JAXBException e) {
			// Thrown from the static initializer, so it surfaces as ExceptionInInitializerError
			// and the class is unusable for the rest of the JVM.
			throw new CLMSecurityRuntimeException(e.getMessage());
		}
	}

	/**
	 * Construit la réponse du daemon.
	 *
	 * @param response    la réponse xml à un appel de méthode, encodée en base64.
	 * @param errorSource la source de l'erreur si la réponse est vide.
	 * @return la réponse du daemon.
	 * @throws CLMSecurityException erreur de construction de la réponse.
	 */
	public static DaemonResponse populate(String response, String errorSource) throws CLMSecurityException {
		if (StringUtils.isBlank(response)) {
			throw new CLMSecurityException("SEC_DAEMON_003", errorSource);
		}
		DaemonResponse daemonResponse = null;
		try {
			String decoded = new String(Base64.getDecoder().decode(response));
			// The global error marker is checked on the raw text before parsing, so such a payload
			// gives SEC_DAEMON_006 with the decoded text instead of a parse error.
			if (decoded.contains(ERROR_GLOBAL_9999)) {
				throw new CLMSecurityException("SEC_DAEMON_006", decoded);
			}
			StringReader reader = new StringReader(decoded);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			daemonResponse = (DaemonResponse) unmarshaller.unmarshal(reader);
		} catch (Exception e) {
			// SEC_DAEMON_006 raised above is rethrown as is. Any other failure, including invalid
			// base64 (IllegalArgumentException), becomes SEC_DAEMON_001.
			throw e instanceof CLMSecurityException ? (CLMSecurityException) e : new CLMSecurityException("SEC_DAEMON_001", e, e.getMessage());
		}

		// Le statut retourné par le service doit être OK
		if (!"OK".equals(daemonResponse.getStatus())) {
			LOGGER.error("Error calling daemon : {}", daemonResponse.getErrorLabel());
			CLMSecurityException exception = new CLMSecurityException(daemonResponse.getErrorLabel());
			// The daemon's label becomes the exception message and its error code is carried as
			// the exception code.
			exception.setCode(daemonResponse.getErrorCode());
			throw exception;
		}

		return daemonResponse;
	}
}
