package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/* Stand-in for the cryptolib check bean: the reader holding the card and the holder's national id. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resource;
	private String idNatPS;
}
