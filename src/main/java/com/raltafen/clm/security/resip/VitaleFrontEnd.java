package com.raltafen.clm.security.resip;

import com.raltafen.clm.cryptolib.OSHandler;
import com.raltafen.clm.security.CLMSecurityException;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Vérifications de la carte Vitale, lue au travers du serveur RESIP local.
 */
public class VitaleFrontEnd {

	private static final Logger LOGGER = Logger.getLogger(VitaleFrontEnd.class);

	/**
	 * Only checks that the file exists at the path the OS handler gives. The library is not
	 * loaded.
	 */
	public static boolean isMicaInstalled() {
		File mica = new File(OSHandler.INSTANCE.getOS().getMicaLib());
		return mica.exists();
	}

	/**
	 * Vérifie que la carte Vitale présente porte le numéro de série attendu.
	 *
	 * @param numSerie       le numéro de série attendu
	 * @param resourceVitale le lecteur de la carte Vitale
	 * @throws CLMSecurityException la carte ne peut être lue ou n'est pas celle attendue
	 */
	public void checkVitaleCard(String numSerie, String resourceVitale) throws CLMSecurityException {
		LOGGER.debug("Vérification carte Vitale sur " + resourceVitale);
		// The card is read through LectureResip. resourceVitale is only logged.
		String numSerieLu = LectureResip.INSTANCE.lectureVitale().getNumSerie();
		// A null expected number always fails, even when the number read is also null. The error
		// carries both values.
		if (numSerie == null || !numSerie.equals(numSerieLu)) {
			throw new CLMSecurityException("SEC_DAEMON_VIT_001", numSerie, numSerieLu);
		}
	}
}
