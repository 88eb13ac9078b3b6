/*
 * Serializable bean that carries the values of a PAOS authentication; Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.raltafen.clm.security.remote;

import java.io.Serializable;

import lombok.Data;

/**
 * Données d'une authentification PAOS.
 */
@Data
public class PAOSData implements Serializable {

	private static final long serialVersionUID = -1571180539374514318L;

	private String assertionConsumerServiceURL;
	private String authenticationUrl;
	private String authnRequest;
	private String jessionid;
	private String userId;
}
