package com.raltafen.clm.security.resip;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import lombok.Data;

/**
 * Réponse du daemon : statut OK ou KO, et l'erreur le cas échéant.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class DaemonResponse implements Serializable {

	/**
	 * Field access makes JAXB bind these private fields directly, bypassing the Lombok accessors.
	 * Subclasses add the payload.
	 */
	private static final long serialVersionUID = -3106285962396436155L;

	private String status;
	private String errorCode;
	private String errorLabel;
	private String stack;
}
