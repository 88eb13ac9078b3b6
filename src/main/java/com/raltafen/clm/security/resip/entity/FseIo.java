/*
 * Plain Jackson data holder grouping an Integrator, a Method, a CardReader, a ReturnMode and the
 * idJfse string. Because of NON_NULL, any field that is never set stays null and is left out of
 * the serialized JSON.
 */
package com.raltafen.clm.security.resip.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * FSEIO
 */
@JsonInclude(Include.NON_NULL)
public class FseIo {

	private Integrator integrator;
	private Method method;

	private CardReader cardReader;

	private ReturnMode returnMode;
	/**
	 * This is the only plain String field. Like the others, its setter stores whatever it receives
	 * without checks, so setting null removes it from the output.
	 */
	private String idJfse;

	public Integrator getIntegrator() {
		return integrator;
	}

	public void setIntegrator(Integrator integrator) {
		this.integrator = integrator;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public CardReader getCardReader() {
		return cardReader;
	}

	public void setCardReader(CardReader cardReader) {
		this.cardReader = cardReader;
	}

	public ReturnMode getReturnMode() {
		return returnMode;
	}

	public void setReturnMode(ReturnMode returnMode) {
		this.returnMode = returnMode;
	}

	public String getIdJfse() {
		return idJfse;
	}

	public void setIdJfse(String idJfse) {
		this.idJfse = idJfse;
	}

}
