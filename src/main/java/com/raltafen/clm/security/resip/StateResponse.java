package com.raltafen.clm.security.resip;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Réponse du daemon à la demande d'état : le code PIN a-t-il été présenté.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class StateResponse extends DaemonResponse {

	private static final long serialVersionUID = -1980263530745516129L;

	/**
	 * A boxed Boolean: null means the response carried no value, which is distinct from false.
	 * Unboxing it directly would throw.
	 */
	private Boolean signed;
}
