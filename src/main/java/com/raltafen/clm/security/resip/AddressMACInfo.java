package com.raltafen.clm.security.resip;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Identifiant du daemon dérivé de l'adresse MAC de ce poste.
 */
public class AddressMACInfo {

	private static final Logger LOGGER = Logger.getLogger(AddressMACInfo.class);

	private AddressMACInfo() {
	}

	/**
	 * @return l'adresse MAC de la première interface réseau qui en a une, en hexadécimal majuscule, ou null
	 */
	public static String getSerialNumber() {
		try {
			// The interface picked depends on the order the platform lists them. Loopback
			// interfaces and interfaces without a hardware address are skipped.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = networkInterface.getHardwareAddress();
				if (!networkInterface.isLoopback() && mac != null && mac.length > 0) {
					// false requests upper case digits: bytes 0x0a 0x1b give "0A1B".
					return Hex.encodeHexString(mac, false);
				}
			}
		} catch (SocketException e) {
			LOGGER.error(e.getMessage(), e);
		}
		// Also returned when no interface qualifies or listing them fails.
		return null;
	}
}
