package com.raltafen.clm.security.resip.utils;

import com.raltafen.clm.security.resip.DaemonConfig;
import com.raltafen.clm.security.resip.entity.TokenResponse;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.core.MediaType;

import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Classe utilitaire pour la gestion des tokens Json Web Token (JWT).
 *
 */
public class ResipTokenUtil {

	private static final Logger LOGGER = LogManager.getLogger(ResipTokenUtil.class);

	private ResipTokenUtil() {
		// Hide utilities.
	}

	/**
	 * Détermine si le token Json Web Token (JWT) est valide.
	 *
	 * @param previousToken le token à vérifier.
	 * @return vrai si le token est toujours valide et présent.
	 */
	public static boolean isValid(String previousToken) {
		try {
			if (StringUtils.isNotBlank(previousToken)) {
				// A JWT is header.payload.signature, and only the base64url payload in the second
				// part is read here.
				String jwt = previousToken.split("\\.")[1];
				String payload = new String(Base64.getUrlDecoder().decode(jwt));
				JSONObject json = new JSONObject(payload);

				// Vérification de la validité du token.
				long exp = json.getLong("exp");
				// exp is in seconds since the epoch, hence the millis / 1000. A token whose exp
				// equals the current second counts as expired.
				if (exp > System.currentTimeMillis() / 1000) {
					return true;
				}
			}
		} catch (Exception e) {
			// Le token n'a pas pu être validé.
		}

		// A blank or malformed token, or one without exp, gives false, which makes getJwtToken
		// request a new one.
		return false;
	}

	/**
	 * Récupère un Json Web Token (JWT) utilisable auprès du serveur RESIP. S'il en existe déjà un valide, il est retourné.
	 *
	 * @param config la configuration du daemon.
	 * @param client le client RESIP.
	 * @return le Json Web Token (JWT).
	 */
	public static String getJwtToken(DaemonConfig config, Client client) {
		if (isValid(config.getPreviousToken())) {
			return config.getPreviousToken();
		}

		String url = String.format("%s/get-token?idJfse=%s&editorKey=%s&editorName=%s", config.getServerURL(), config.getIdJfse(), config.getIntegratorKey(),
				config.getIntegratorName());
		LOGGER.debug("asking for token : {}", url);
		String jwt = client.target(url).request(MediaType.APPLICATION_JSON).get(TokenResponse.class).getToken();
		// Stored on the config so later calls with the same config reuse it until it expires.
		config.setPreviousToken(jwt);

		return jwt;
	}

}
