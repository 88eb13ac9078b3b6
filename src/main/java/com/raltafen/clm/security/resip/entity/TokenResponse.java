package com.raltafen.clm.security.resip.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Réponse du serveur RESIP à la demande de jeton.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TokenResponse {

	/**
	 * Null when the server's JSON has no token key.
	 */
	private String token;
}
