package com.raltafen.clm.security.resip.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Lecteur de cartes cible de l'appel RESIP.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CardReader {

	/**
	 * Null fields are left out of the JSON sent to the server.
	 */
	private String channel;
	private String id;
	private String protocol;
	private String reader;
}
