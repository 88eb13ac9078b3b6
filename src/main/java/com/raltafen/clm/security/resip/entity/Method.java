package com.raltafen.clm.security.resip.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Data;

/**
 * Méthode appelée sur le serveur RESIP, avec sa sortie et les exceptions JFSE levées.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Method {

	private String name;
	/**
	 * Typed as Object, so Jackson serializes whatever runtime type each call sets.
	 */
	private Object parameters;
	private Boolean service;
	private Output output;
	/**
	 * Null, not an empty list, when the JSON has no lstException key.
	 */
	private List<JfseException> lstException;

	@Data
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Output {
		private String buffer;
	}

	@Data
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class JfseException {
		private String code;
		private String description;
		private String source;
		private String details;
	}
}
