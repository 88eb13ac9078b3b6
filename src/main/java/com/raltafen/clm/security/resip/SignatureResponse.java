/*
 * Daemon response to a data signing request: the inherited status fields plus the signature bytes,
 * bound by JAXB field access; equality and hashing include the inherited fields.
 */
package com.raltafen.clm.security.resip;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Réponse du daemon à une signature de données.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class SignatureResponse extends DaemonResponse {

	private static final long serialVersionUID = 4527793217063508377L;

	private byte[] signature;
}
