/*
 * JAXB request sent to the daemon: the Function picks the operation and the args list carries its
 * string arguments. Assertion uses ASSERTION with a "SyncAppId=" argument and TSN_ASSERTION with
 * an optional user id.
 */
package com.raltafen.clm.security.resip;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class DaemonInput {

	public enum Function {
		INIT, CHECK, ASSERTION, XADES, HANDSHAKE, PAOS, STATE, SIGN, TSN_ASSERTION,MICA
	};

	private Function function;

	/**
	 * Null means the caller did not set it, which differs from an explicit false.
	 */
	private Boolean cpsFrameEnabled = null;

	/**
	 * Final with no setter; callers add arguments through getArgs, and JAXB field access fills it
	 * when reading.
	 */
	private final List<String> args = new ArrayList<String>();

	private String cpsResource;
	private String pinCode;

	
	
	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	public List<String> getArgs() {
		return args;
	}

	public Boolean getCpsFrameEnabled() {
		return cpsFrameEnabled;
	}

	public void setCpsFrameEnabled(Boolean cpsFrameEnabled) {
		this.cpsFrameEnabled = cpsFrameEnabled;
	}

	public String getCpsResource() {
		return cpsResource;
	}

	public void setCpsResource(String cpsResource) {
		this.cpsResource = cpsResource;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

}
