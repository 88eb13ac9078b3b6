/*
 * Daemon response to a WSSE token request: the inherited status and error fields plus the token
 * text in assertion, bound by JAXB field access.
 */
package com.raltafen.clm.security.resip;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Réponse du daemon à la demande de jeton WSSE.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class TSNAssertionResponse extends DaemonResponse {

	private static final long serialVersionUID = 7390528840152937315L;

	private String assertion;
}
