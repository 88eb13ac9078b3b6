/*
 * Name and key that identify the integrator to the RESIP server; null fields are left out of the
 * JSON.
 */
package com.raltafen.clm.security.resip.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Intégrateur appelant le serveur RESIP.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Integrator {

	private String name;
	private String key;
}
