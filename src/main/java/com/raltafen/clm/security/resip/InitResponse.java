/*
 * JAXB response carrying the card data and keystore info as a String.
 */
package com.raltafen.clm.security.resip;

import com.raltafen.clm.cryptolib.model.CPSCard;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class InitResponse extends  DaemonResponse{

	private static final long serialVersionUID = -4645900777102946363L;

	
	private CPSCard cpsCard;
	private String keyStoreInfo;

	
	public CPSCard getCpsCard() {
		return cpsCard;
	}
	public void setCpsCard(CPSCard cpsCard) {
		this.cpsCard = cpsCard;
	}
	public String getKeyStoreInfo() {
		return keyStoreInfo;
	}
	public void setKeyStoreInfo(String keyStoreInfo) {
		this.keyStoreInfo = keyStoreInfo;
	}
	
	
}
