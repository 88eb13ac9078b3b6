package com.raltafen.clm.security.remote;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * Données d'une signature XAdES d'un lot de soumission : les références sont les condensats
 * (base64, SHA-256) des documents, indexés par leur identifiant.
 */
@Data
public class XadesData implements Serializable {

	private static final long serialVersionUID = 8546307129406374810L;

	/**
	 * Lombok's getter and setter hand out this same mutable Date instance.
	 */
	private Date signatureTime;
	private String signatureId;
	private String submissionSetId;
	/**
	 * Values must be base64 text. A null map or a null value is not handled in this class.
	 */
	private Map<String, String> references;
}
