package com.raltafen.clm.security.resip;

import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.resip.client.DaemonClient;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Appel du daemon RESIP avec les paramètres du contexte de sécurité courant.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ResipDaemonClient {

	/**
	 * Type de serveur RESIP.
	 */
	public enum Platform {
		REST, XMLRPC
	}

	/**
	 * Appelle le daemon au travers du serveur RESIP du contexte de sécurité.
	 *
	 * @param input l'appel du daemon
	 * @return la réponse du daemon
	 * @throws CLMSecurityException erreur d'appel ou réponse KO
	 */
	public static DaemonResponse callDaemon(DaemonInput input) throws CLMSecurityException {
		// The configuration is rebuilt from the context on every call, so context changes apply to
		// the next call.
		CLMSecurityContext context = CLMSecurityContext.get();
		DaemonConfig config = new DaemonConfig();
		// An unset server type means REST.
		config.setPlatform(context.getResipServerType() == null ? Platform.REST : context.getResipServerType());
		config.setServerURL(context.getResipServerURL());
		config.setDaemonId(context.getResipDaemonId());
		config.setConfigDirectory(context.getResipConfigDir());
		config.setIdJfse(context.getResipJfseId());
		config.setIntegratorName(context.getResipIntegratorName());
		config.setIntegratorKey(context.getResipIntegratorKey());
		// The frame setting is copied only when the context has one. A value already set on the
		// input takes precedence over the context's.
		if (context.getCpsFrameEnabled() != null) {
			config.setFrameEnabled(context.getCpsFrameEnabled());
			if (input.getCpsFrameEnabled() == null) {
				input.setCpsFrameEnabled(context.getCpsFrameEnabled());
			}
		}
		return DaemonClient.call(config, input);
	}
}
