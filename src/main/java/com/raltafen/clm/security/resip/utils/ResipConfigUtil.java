package com.raltafen.clm.security.resip.utils;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.resip.DaemonConfig;
import com.raltafen.clm.security.resip.ResipClientConfig;
import com.raltafen.clm.security.resip.entity.FseIo;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe utilitaire pour la gestion de la configuration RESIP.
 *
 */
@Log4j2
public class ResipConfigUtil {

	/**
	 * Code Erreurs de l'api RESIP lors de la communication avec le serveur Daemon.
	 */
	public static final String SEC_DAEMON_001 = "SEC_DAEMON_001";
	public static final String SEC_DAEMON_006 = "SEC_DAEMON_006";

	private ResipConfigUtil() {
		// Hide utilities.
	}

	/**
	 * Cached for the life of the JVM. The first call with a non-blank directory loads it, and
	 * later calls reuse it even if they pass another directory.
	 */
	private static ResipClientConfig config;

	/**
	 * Vérifie la présence de tous les paramètres de la configuration de daemon.
	 *
	 * @param config la configuration du daemon à vérifier.
	 * @throws CLMSecurityException les paramètres sont manquants.
	 */
	public static void checkParameters(DaemonConfig config) throws CLMSecurityException {
		// All five values must be non-blank. Server URL and daemon id can be filled by
		// loadConfigFromDirectory, so the outcome depends on whether that ran first.
		if (StringUtils.isAnyBlank(config.getIdJfse(), config.getIntegratorName(), config.getIntegratorKey(), config.getServerURL(), config.getDaemonId())) {
			throw new CLMSecurityException(SEC_DAEMON_001, "Missing RESIP daemon parameter");
		}
	}

	/**
	 * Affiche les paramètres de configuration du daemon de signature.
	 *
	 * @param config  la configuration du daemon.
	 * @param methode la méthode objet de l'appel.
	 */
	public static void logDaemonConfig(DaemonConfig config, String methode) {
		if (log.isDebugEnabled()) {
			log.debug("************************************************************************************");
			log.debug("Call RESIP server for {}", methode);
			log.debug("Parameters : ");
			// The platform must be set when debug logging is on, or this line throws
			// NullPointerException.
			log.debug("\tplatform : {}", config.getPlatform().name());
			log.debug("\tresipServerURL : {}", config.getServerURL());
			log.debug("\tresipDaemonId : {}", config.getDaemonId());
			log.debug("\tresipConfigDirectory : {}", config.getConfigDirectory());
			log.debug("\tidJfse : {}", config.getIdJfse());
			log.debug("\tintegratorKey : {}", config.getIntegratorKey());
			log.debug("\tintegratorName : {}", config.getIntegratorName());
			// Only whether a token exists is logged, never its value.
			log.debug("\ttoken : {}", config.getPreviousToken() == null ? null : "****");
			log.debug("\tconnect : {} ms", config.getConnectTimeout());
			log.debug("\tread : {} ms", config.getReadTimeout());
			log.debug("\thttp proxy host  : {}", System.getProperty("http.proxyHost"));
			log.debug("\thttp proxy port  : {}", System.getProperty("http.proxyPort"));
			log.debug("\thttps proxy host  : {}", System.getProperty("https.proxyHost"));
			log.debug("\thttps proxy port  : {}", System.getProperty("https.proxyPort"));
			log.debug("\tproxy exception  : {}", System.getProperty("http.nonProxyHosts"));
			log.debug("************************************************************************************");
		}
	}

	/**
	 * Affiche la requête RESIP.
	 *
	 * @param url      l'URL REST à appeler.
	 * @param daemonId l'identifiant du daemon.
	 * @param jsonBody le corps de la requête.
	 */
	public static void logResipRequest(String url, String daemonId, String jsonBody) {
		if (log.isDebugEnabled()) {
			log.debug(jsonBody);
			log.debug("server  : {}", url);
			log.debug("daemon id  : {}", daemonId);
			log.debug("http proxy host  : {}", System.getProperty("http.proxyHost"));
			log.debug("http proxy port  : {}", System.getProperty("http.proxyPort"));
			log.debug("https proxy host  : {}", System.getProperty("https.proxyHost"));
			log.debug("https proxy port  : {}", System.getProperty("https.proxyPort"));
			log.debug("proxy exception  : {}", System.getProperty("http.nonProxyHosts"));
		}
	}

	/**
	 * Gestion de l'erreur RESIP.
	 *
	 * @param fseIo la réponse RESIP.
	 * @throws CLMSecurityException erreur RESIP.
	 */
	public static void handleRESIPServerError(FseIo fseIo) throws CLMSecurityException {
		if (fseIo == null) {
			throw new CLMSecurityException(SEC_DAEMON_001, "RESIP server error : fseIo is null");
		}
		if (fseIo.getMethod() == null) {
			throw new CLMSecurityException(SEC_DAEMON_001, "RESIP server error : fseIo.getMethod() is null");
		}
		if (fseIo.getMethod().getOutput() == null) {
			throw new CLMSecurityException(SEC_DAEMON_001, "RESIP server error : fseIo.getMethod().getOutput() is null");
		}
		// The checks run in order: fseIo, then method, then output must exist before the exception
		// list is read. A missing output fails even when no exception is listed. A null or empty
		// list means success.
		if (fseIo.getMethod().getLstException() == null || fseIo.getMethod().getLstException().isEmpty()) {
			return;
		}
		fseIo.getMethod().getLstException()
				.forEach(e -> log.warn("JFSEException : {} - {} - {} - {}", e.getCode(), e.getDescription(), e.getSource(), e.getDetails()));

		// Every JFSE exception is logged first, then a single SEC_DAEMON_001 is raised. The
		// details are found only in the log.
		throw new CLMSecurityException(SEC_DAEMON_001, "RESIP server throw a JFSEException (see log)");
	}

	/**
	 * Renseigne l'URL du serveur et l'id du daemon à partir du répertoire de configuration, chargé une seule fois.
	 *
	 * @param config la configuration du daemon à compléter.
	 */
	public static void loadConfigFromDirectory(DaemonConfig config) {
		// With a blank directory, the server URL and daemon id stay as the caller set them.
		if (StringUtils.isBlank(config.getConfigDirectory())) {
			return;
		}
		if (ResipConfigUtil.config == null) {
			log.debug("Loading config from directory : {}", config.getConfigDirectory());
			ResipConfigUtil.config = ResipClientConfig.load(config.getConfigDirectory());
		}

		// Replaces any URL and daemon id already present on the config with the loaded values.
		config.setServerURL(ResipConfigUtil.config.getResipRESTServerURL());
		config.setDaemonId(ResipConfigUtil.config.getResipDaemonId());
	}

}
