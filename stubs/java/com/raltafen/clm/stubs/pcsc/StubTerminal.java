package com.raltafen.clm.stubs.pcsc;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/* Stand-in for a PC/SC card reader (a device): holds, or does not hold, a card (see StubReaders). */
final class StubTerminal extends CardTerminal {

	private final String name;

	// carte posée (gardés par StubReaders.LOCK) : AID de son application, null sans carte, et contenu de son fichier
	byte[] aid;
	byte[] file;

	// carte connectée ayant l'accès exclusif (gardé par this)
	StubCard exclusive;

	StubTerminal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Card connect(String protocol) throws CardException {
		if (!protocol.equals("*") && !protocol.equals("T=1")) {
			if (protocol.equals("T=0") || protocol.equals("T=CL")) {
				throw new CardException("protocol " + protocol + " not supported");
			}
			throw new IllegalArgumentException("unknown protocol " + protocol);
		}
		synchronized (StubReaders.LOCK) {
			if (aid == null) {
				throw new CardNotPresentException("no card in " + name);
			}
			// Always a new card; javax.smartcardio gives back the card already connected with that
			// protocol.
			return new StubCard(this, aid, file);
		}
	}

	@Override
	public boolean isCardPresent() {
		synchronized (StubReaders.LOCK) {
			return aid != null;
		}
	}

	@Override
	public boolean waitForCardPresent(long timeout) throws CardException {
		return StubReaders.await(() -> aid != null, timeout);
	}

	@Override
	public boolean waitForCardAbsent(long timeout) throws CardException {
		return StubReaders.await(() -> aid == null, timeout);
	}

	@Override
	public String toString() {
		return "PC/SC stand-in terminal " + name;
	}
}
