/*
 * JAXB response for a card check, carrying the card data, keystore info as a String and the check
 * result. The vitaleOK flag is true unless a sender sets it otherwise.
 */
package com.raltafen.clm.security.resip;

import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CheckResult;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class CheckResponse extends DaemonResponse {

	private static final long serialVersionUID = -2832975765045006678L;

	private CPSCard cpsCard;
	private String keyStoreInfo;
	private CheckResult result;
	/**
	 * Defaults to true, so a response built without setting it reports true.
	 */
	private Boolean vitaleOK = true;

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

	public Boolean getVitaleOK() {
		return vitaleOK;
	}

	public void setVitaleOK(Boolean vitaleOK) {
		this.vitaleOK = vitaleOK;
	}

	public CheckResult getResult() {
		return result;
	}

	public void setResult(CheckResult result) {
		this.result = result;
	}
	
	

}
