package com.raltafen.clm.security.nfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.stubs.pcsc.StubReaders;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NFCReaderImplTest {

	/**
	 * Application ID given to StubReaders, in hex.
	 */
	private static final String APCV = "D25000000241504356";

	/**
	 * StubReaders is static; it is cleared after each test.
	 */
	private final NFCReaderImpl reader = new NFCReaderImpl();

	@AfterEach
	void reset() {
		StubReaders.reset();
	}

	@Test
	void readsTheApcvFileFromTheNamedOrTheRightReader() throws Exception {
		// plus de 255 octets : lus en trois fois, la dernière après un 6C xx
		String content = "Carte Vitale, assuré n° 1 ".repeat(25);
		// A reader with no card.
		StubReaders.add("Vide", null, null);
		StubReaders.add("Vitale", APCV, content.getBytes(StandardCharsets.UTF_8));
		StubReaders.add("Autre", "A0000000031010", "autre".getBytes(StandardCharsets.UTF_8));

		assertEquals(content, reader.readNFC(List.of("Vitale")));
		// With no names given, the reader with the APCV application is found among all of them.
		assertEquals(content, reader.readNFC(null));
	}

	@Test
	void errors() throws Exception {
		// No reader at all.
		assertCode(NFCReader.SEC_DAEMON_NO_NFC_READER, null);
		// un lecteur, dont la carte n'a pas l'application APCV (6A82)
		StubReaders.add("Autre", "A0000000031010", "autre".getBytes(StandardCharsets.UTF_8));
		assertCode(NFCReader.SEC_DAEMON_NO_NFC_READER, null);
		// An unknown reader name gives the same code.
		assertCode(NFCReader.SEC_DAEMON_NO_NFC_READER, List.of("Inconnu"));
		// application APCV sans son fichier : SEC_DAEMON_NFC_SW 6A82, journalisé par TerminalReader ; aucune donnée lue
		StubReaders.add("Vitale", APCV, null);
		// The application answers, but there is nothing to read.
		assertCode(NFCReader.SEC_DAEMON_NFC_READ_EMPTY, List.of("Vitale"));
	}

	private void assertCode(String code, List<String> readers) {
		assertEquals(code, assertThrows(CLMSecurityException.class, () -> reader.readNFC(readers)).getCode());
	}
}
