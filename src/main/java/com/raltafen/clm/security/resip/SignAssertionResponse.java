/*
 * Daemon response to an assertion signing request; it adds no field of its own, so only the
 * inherited status and error fields are bound.
 */
package com.raltafen.clm.security.resip;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Réponse du serveur à une signature d'assertion.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class SignAssertionResponse extends DaemonResponse {

	private static final long serialVersionUID = 5117042981046213850L;
}
