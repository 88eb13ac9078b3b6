package com.raltafen.clm.security.nfc;

import com.raltafen.clm.security.CLMSecurityException;

import java.util.Date;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Faire une tentative de lecture sur un lecteur.
 */
public class TerminalReader {
	private static final Logger LOGGER = LogManager.getLogger(TerminalReader.class);

	/**
	 * In milliseconds. Used both as the card wait per reader and as the overall invokeAny limit.
	 */
	static final int NFC_TIMEOUT = 60_000;

	private final CardTerminal terminal;

	public TerminalReader(CardTerminal terminal) {
		this.terminal = terminal;
	}

	/**
	 * Faire une tentative de lecture.
	 * @return contenu lu, null si aucun ou erreur
	 */
	public String readCard() {
		LOGGER.debug("waiting for NFC tag on {}", terminal.getName());
		Card card = null;
		try {
			try {
				// card stays null if openCard throws, and closeCard ignores null.
				card = openCard(NFC_TIMEOUT);
				ChannelReader reader = new ChannelReader(card.getBasicChannel());
				reader.checkApcvApp();
				return reader.readVitale();
			} finally {
				// If closing fails, its SEC_DAEMON_NFC_READ_ERROR replaces the read result and the
				// method returns null.
				closeCard(card);
			}
		} catch (CLMSecurityException e) {
			LOGGER.warn("failed to read on {} : {}", terminal.getName(), e.getMessage());
			return null;
		}
	}

	/**
	 * Contrôle si la carte insérée dans le lecteur est vide ou contient une VITALE.
	 * @return true si carte vide ou VITALE, false sinon
	 */
	public boolean checkValidity() {
		LOGGER.debug("check if {} is empty or contains an APCV app", terminal.getName());

		Card card = null;
		try {
			try {
				// 5 ms is below 1000, so this is a single short poll and not the sliced wait.
				card = openCard(5);
				ChannelReader reader = new ChannelReader(card.getBasicChannel());
				reader.checkApcvApp();
				return true;
			} finally {
				closeCard(card);
			}
		} catch (CLMSecurityException e) {
			// si on s'est connecté sur aucune carte
			// ou un lecteur où il ne veut pas connecter l'applet de lecture
			// c'est pas notre lecteur
			return e.getCode().equals(NFCReader.SEC_DAEMON_NFC_READ_EMPTY);
		} catch (Exception e) {
			// Any other failure excludes the terminal.
			return false;
		}
	}

	private Card openCard(int timeout) throws CLMSecurityException {
		try {
			LOGGER.trace(timeout > 5 ? "Waiting for card present in {} ..." : "checking {}", terminal.getName());
			boolean cardFound = waitForCardPresent(terminal, timeout);
			if (cardFound) {
				return openExclusive();
			}

			throw new CLMSecurityException(NFCReader.SEC_DAEMON_NFC_READ_EMPTY);

		} catch (CardException e) {
			throw new CLMSecurityException(NFCReader.SEC_DAEMON_NFC_READ_ERROR);
		}
	}

	/**
	 * Attente d'une carte par tranches d'une seconde, car la méthode
	 * waitForCardPresent de CardTerminal ne permet pas d'être interrompue rapidement.
	 * 
	 * @param terminal reader à tester
	 * @param timeout  délai max. en ms.
	 * @return <code>true</code> si une carte est présente, <code>false</code> si le
	 *         délai est dépassé ou si le thread est interrompu
	 * @throws CardException propagées de CardTerminal.waitForCardPresent()
	 */
	private boolean waitForCardPresent(CardTerminal terminal, int timeout) throws CardException {
		// Short waits go straight to the provider. Longer ones are split into 1 s slices.
		if (timeout < 1000) {
			return terminal.waitForCardPresent(timeout);
		}

		long time = new Date().getTime();
		long until = time + timeout;
		// The loop can overrun the deadline by up to one slice. Interruption is checked only
		// between slices.
		while (new Date().getTime() < until) {
			if (terminal.waitForCardPresent(1000)) {
				return true;
			}
			if (Thread.currentThread().isInterrupted()) {
				LOGGER.trace("thread interrupted, return false");
				return false;
			}
		}

		return false;
	}

	private Card openExclusive() throws CardException {
		// "*" lets the provider pick whichever protocol the card supports.
		Card result = terminal.connect("*");
		LOGGER.trace("CardTerminal {} connected with protocol : {}", terminal.getName(), result.getProtocol());

		try {
			// If exclusive access fails, the card is disconnected before rethrowing so no
			// connection is left open.
			result.beginExclusive();
		} catch (CardException e) {
			result.disconnect(false);
			throw e;
		}
		return result;
	}

	private static void closeCard(Card card) throws CLMSecurityException {
		try {
			if (card != null) {
				try {
					// disconnect runs even when endExclusive fails. false disconnects without
					// resetting the card.
					card.endExclusive();
				} finally {
					card.disconnect(false);
				}
			}
		} catch (CardException e) {
			LOGGER.warn("Error closing card {}", e.getMessage());
			throw new CLMSecurityException(NFCReader.SEC_DAEMON_NFC_READ_ERROR);
		}
	}
}
