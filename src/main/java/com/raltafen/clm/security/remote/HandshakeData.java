package com.raltafen.clm.security.remote;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Données du handshake TLS à signer avec la clé d'authentification de la carte.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HandshakeData implements Serializable {

	private static final long serialVersionUID = 3203946215478110021L;

	/**
	 * Lombok's equals and hashCode compare the contents of this array, not its identity.
	 */
	private byte[] bytes;
}
