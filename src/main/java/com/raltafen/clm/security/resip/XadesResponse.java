/*
 * Daemon response to a XAdES signing request; the signature travels as a string, and equality and
 * hashing also cover the inherited status fields.
 */
package com.raltafen.clm.security.resip;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Réponse du daemon à une signature XAdES.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class XadesResponse extends DaemonResponse {

	private static final long serialVersionUID = 2871164059323370971L;

	private String signature;
}
