package com.raltafen.clm.security.remote;

import java.io.Serializable;

/**
 * Données d'authentification directe portées par le contexte de sécurité.
 */
public class DirectAuthenticationData implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized contexts readable across changes. The class has no
	 * fields.
	 */
	private static final long serialVersionUID = -2406427311546096734L;
}
