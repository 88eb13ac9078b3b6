/*
 * Checked exception that records two flags, set when it is thrown, for whether each of two
 * installation steps completed; setters can still change the flags after construction.
 */
package com.raltafen.clm.security.resip;

public class InstallException extends Exception {

	private static final long serialVersionUID = -7798468810871832012L;
	private boolean installedMica;
	private boolean installedCrypto;

	/**
	 * The no-argument super call leaves the message null, so callers read the two flags instead.
	 */
	public InstallException(boolean installedMica, boolean installedCrypto) {
		super();
		this.installedMica = installedMica;
		this.installedCrypto = installedCrypto;
	}

	public boolean isInstalledMica() {
		return installedMica;
	}

	public void setInstalledMica(boolean installedMica) {
		this.installedMica = installedMica;
	}

	public boolean isInstalledCrypto() {
		return installedCrypto;
	}

	public void setInstalledCrypto(boolean installedCrypto) {
		this.installedCrypto = installedCrypto;
	}

}
