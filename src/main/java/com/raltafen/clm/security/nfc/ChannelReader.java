/*
 * Talks to a card over one already-connected CardChannel using ISO 7816 APDUs. TerminalReader
 * calls checkApcvApp first, which selects an application and fails unless SW1 is 0x90. It then
 * calls readVitale, which selects a file, reads it in chunks and decodes the bytes as UTF-8.
 * Failures become CLMSecurityException with NFCReader codes, plus the two status bytes when the
 * card refuses a command.
 */
package com.raltafen.clm.security.nfc;

import com.raltafen.clm.security.CLMSecurityException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ouvre et lis le canal d'une carte. Check éventuellement que l'applet est
 * bien une VITALE.
 */
public class ChannelReader {
	private static final Logger LOGGER = LogManager.getLogger(ChannelReader.class);
	/**
     * Taille de lecture maximum du fichier.
     */
    private static final int MAX_READ_SIZE = 255;

    private final CardChannel channel;

    /**
     * Constructeur de la classe...
     * 
     * @param channel canal connecté au lecteur
     */
    public ChannelReader(CardChannel channel) {
        this.channel = channel;
    }

	/**
	 * A selection refusal passes through with its status bytes, and only a CardException becomes
	 * READ_ERROR. Content that reads as blank is reported as TOO_FAR, for example when the first
	 * READ BINARY gets a non-0x90 answer.
	 */
	public String readVitale() throws CLMSecurityException {
		String result;
		try {
			// select VITALE file
			selectVitaleFile();
			// read
			result = readVitaleFile();
			LOGGER.trace("Lu : {}", result);

			if (StringUtils.isBlank(result)) {
				throw new CLMSecurityException(NFCReader.SEC_DAEMON_NFC_TOO_FAR);
			}
		} catch (CardException e) {
			throw new CLMSecurityException(NFCReader.SEC_DAEMON_NFC_READ_ERROR);
		}
		return result;
	}

    /**
     * Tente de sélectionner SC:APCV pour voir si on tombe bien sur une carte vitale.
     *
     * @throws CLMSecurityException
     */
    public void checkApcvApp() throws CLMSecurityException {
        try {
            ResponseAPDU answer = selectApcvApp();

            if (answer.getSW1() != 0x90) {
                LOGGER.trace("App is not APCV, skipping...");
                // Status bytes are passed as decimal strings, so 0x6A 0x82 gives "106" and "130".
                throw new CLMSecurityException(NFCReader.SEC_DAEMON_NFC_SW, Integer.toString(answer.getSW1()), Integer.toString(answer.getSW2()));
            }
        } catch (CardException e) {
            // This PC/SC failure is recognised by its exact message text and gets its own code.
            if (e.getMessage().equals("sun.security.smartcardio.PCSCException: SCARD_E_NOT_TRANSACTED")) {
                LOGGER.debug("send card not transacted...");
                throw new CLMSecurityException(NFCReader.SEC_SCARD_NOT_TRANSACTED);
            }

            LOGGER.error("checkApp failed : {}", e.getMessage());
            throw new CLMSecurityException(NFCReader.SEC_DAEMON_NFC_READ_ERROR);
        }
    }

	private ResponseAPDU selectApcvApp() throws CardException {
		LOGGER.debug("looking for APCV app");
		// SC:APCV appliclet
		byte[] select = { (byte) 0xD2, (byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x41, (byte) 0x50,
				(byte) 0x43, (byte) 0x56 };
		// INS 0xA4 is SELECT. P1 0x04 selects by name, and P2 0x0C asks for no response data, so
		// only the status word is checked.
		CommandAPDU apdu = new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, select);
		return channel.transmit(apdu);
	}

    private ResponseAPDU selectVitaleFile() throws CLMSecurityException, CardException {
        LOGGER.debug("select vitale file");

		// This five-argument constructor passes 0xEF as Ne, the expected response length, so this
		// SELECT carries no data field.
		CommandAPDU apdu = new CommandAPDU(0x00, 0xA4, 0x02, 0x00, 0xEF);

		ResponseAPDU answer = channel.transmit(apdu);

		LOGGER.trace("vitale file answer sw1 : {} / sw2 : {}", answer.getSW1(), answer.getSW2());

		if (answer.getSW1() != 0x90) {
			throw new CLMSecurityException(NFCReader.SEC_DAEMON_NFC_SW, Integer.toString(answer.getSW1()), Integer.toString(answer.getSW2()));
		}

        return answer;
    }

	private String readVitaleFile() throws CardException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int iP1 = 0;
		int iP2 = 0;
		int iDataSize = MAX_READ_SIZE;
		int iOffset = 0;

		while (iDataSize > 0) {
			CommandAPDU read = new CommandAPDU(0x00, 0xB0, iP1, iP2, iDataSize);
			ResponseAPDU answerRead = channel.transmit(read);

			if (answerRead.getSW1() == 0x90) {
				byte[] data = answerRead.getData();
				baos.write(data, 0, data.length);
				iOffset += data.length;
				LOGGER.trace("read : {} bytes", data.length);
				
				// A full 255-byte request moves the P1/P2 offset forward: after two full chunks
				// iOffset is 510, giving P1 1 and P2 254. Any other size came from a 0x6C retry,
				// so the loop ends after it.
				if (iDataSize == MAX_READ_SIZE) {
					iP1 = (iOffset >> 8) & 0xFF;
					iP2 = iOffset & 0xFF;
				} else {
					iDataSize = 0;
				}
			} else if (answerRead.getSW1() == 0x6C) {
				// SW1 0x6C gives the exact length in SW2, and the same offset is read again with
				// that Le. If SW2 is 0, the loop ends.
				iDataSize = answerRead.getSW2();
			} else {
				iDataSize = 0;
			}
		}
		LOGGER.trace("Card read successfully");

        return baos.toString(StandardCharsets.UTF_8);
	}
}
