/*
 * Daemon response to a TLS handshake signing request: the inherited status and error fields plus
 * the signature bytes, bound by JAXB field access; equality covers both.
 */
package com.raltafen.clm.security.resip;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Réponse du daemon à la signature du handshake TLS.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class HandshakeResponse extends DaemonResponse {

	private static final long serialVersionUID = -6622390151532214818L;

	private byte[] signature;
}
