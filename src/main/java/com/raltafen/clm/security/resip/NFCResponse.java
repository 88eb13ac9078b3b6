/*
 * Daemon reply that carries a single NFC tag string; JAXB binds it by field, so the XML element is
 * named nfcTag.
 */
package com.raltafen.clm.security.resip;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class NFCResponse extends DaemonResponse {

	private static final long serialVersionUID = -5851159551056712268L;

	private String nfcTag;

	public String getNfcTag() {
		return nfcTag;
	}

	public void setNfcTag(String nfcTag) {
		this.nfcTag = nfcTag;
	}

}
