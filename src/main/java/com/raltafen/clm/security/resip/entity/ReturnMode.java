package com.raltafen.clm.security.resip.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonInclude(Include.NON_NULL)
public class ReturnMode {

	/**
	 * Boxed so that an unset mode is omitted from the JSON instead of being sent as 0.
	 */
	private Integer	mode;

	/**
	 * By default Jackson would name the getURL property "url". The JsonSetter below keeps the key
	 * "URL".
	 */
	private String	URL;

	public ReturnMode() {
		// pour Jackson
	}

	public ReturnMode(Integer mode) {
		this.mode = mode;
	}

	public Integer getMode() {
		return mode;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public String getURL() {
		return URL;
	}

	/**
	 * Binds the upper case "URL" key of the JSON to this property.
	 */
	@JsonSetter("URL")
	public void setURL(String url) {
		URL = url;
	}
}
