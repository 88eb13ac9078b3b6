/*
 * Access modes that setCpsAccessModeFromName selects by name, plus parameter key strings;
 * initFromMap reads the four resip keys from its map.
 */
package com.raltafen.clm.security;

public enum CPSAccessMode {
	STANDARD, INDIRECT, DIRECT, DAEMON, OTP;

	public static final String CPS_ACCESS_MODE_PARAM = "cps.access.mode";
	public static final String RESIP_DAEMON_ID = "resip.daemon.id";
	public static final String RESIP_SERVER_URL = "resip.server.url";
	public static final String RESIP_CONFIG_DIR = "resip.config.dir";
	public static final String RESIP_SERVER_TYPE = "resip.server.type";
	public static final String RESSOURCE_CPS = "ressourceCPS";
	public static final String RESSOURCE_VITALE = "ressourceVitale";
	public static final String CPS_PIN_CODE = "cps.pin.code";
}
