/*
 * JAXB response carrying the daemon's SAML data as a string; Assertion.createAssertionMDK
 * deserializes it with ResipSerializer into SAMLData and Base64-encodes its assertion.
 */
package com.raltafen.clm.security.resip;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class AssertionResponse extends DaemonResponse {

	private static final long serialVersionUID = 1274877540826182547L;

	private String samlData;

	public String getSamlData() {
		return samlData;
	}

	public void setSamlData(String samlData) {
		this.samlData = samlData;
	}

}
