package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/* Stand-in for the cryptolib card bean: the holder's national id, read from the card's certificate. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CPSCard implements Serializable {

	private static final long serialVersionUID = 1L;

	private InfosPS infosPS;

	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class InfosPS implements Serializable {

		private static final long serialVersionUID = 1L;

		private String idNatPS;
	}
}
