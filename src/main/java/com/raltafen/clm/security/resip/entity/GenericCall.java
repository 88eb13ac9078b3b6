package com.raltafen.clm.security.resip.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Appel générique du daemon : l'entrée du daemon en XML, encodée en base64.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GenericCall {

	/**
	 * Base64 of the XML input. Left out of the JSON when null.
	 */
	private String buffer;
}
