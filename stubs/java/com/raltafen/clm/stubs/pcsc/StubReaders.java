package com.raltafen.clm.stubs.pcsc;

import com.raltafen.clm.security.nfc.NFCReaderImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/* Stand-in for the PC/SC card readers (a device): the readers and the cards they hold. A card holds one
 * application (its AID) with one transparent file (its content), which StubCard serves.
 * Set up by tests with add / reset; otherwise read from the file named by the system property pcsc.readers
 * (stubs/pcsc-readers.properties: reader.N = reader name, reader.N.aid = the card's AID in hex, none for an empty
 * reader, reader.N.file = the file's content, a path relative to that file, none for an application without it).
 * `java ... StubReaders [reader name]` lists the readers and reads the Vitale card with NFCReaderImpl. */
public final class StubReaders {

	public static final String PROPERTY = "pcsc.readers";

	static final Object LOCK = new Object();

	// null : lecteurs du fichier pcsc.readers
	private static List<StubTerminal> readers;

	private StubReaders() {
	}

	/**
	 * Adds a reader, or changes the card of the reader of that name (a card put on or taken off).
	 *
	 * @param name the reader's name
	 * @param aid  the AID in hex of the card's application, null for no card
	 * @param file the content of the application's file, null for none
	 */
	public static void add(String name, String aid, byte[] file) {
		synchronized (LOCK) {
			StubTerminal terminal = current().stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
			if (terminal == null) {
				terminal = new StubTerminal(name);
				readers.add(terminal);
			}
			terminal.aid = aid == null ? null : HexFormat.of().parseHex(aid.replace(" ", ""));
			terminal.file = file;
			LOCK.notifyAll();
		}
	}

	/** Back to the readers of the pcsc.readers file (none without it). */
	public static void reset() {
		synchronized (LOCK) {
			readers = null;
			LOCK.notifyAll();
		}
	}

	static List<StubTerminal> current() {
		synchronized (LOCK) {
			if (readers == null) {
				readers = load(System.getProperty(PROPERTY));
			}
			return readers;
		}
	}

	private static List<StubTerminal> load(String config) {
		List<StubTerminal> result = new ArrayList<>();
		if (config == null) {
			return result;
		}
		Properties properties = new Properties();
		Path path = Path.of(config);
		try (InputStream in = Files.newInputStream(path)) {
			properties.load(in);
			for (int i = 1; properties.getProperty("reader." + i) != null; i++) {
				StubTerminal terminal = new StubTerminal(properties.getProperty("reader." + i));
				String aid = properties.getProperty("reader." + i + ".aid");
				String file = properties.getProperty("reader." + i + ".file");
				terminal.aid = aid == null ? null : HexFormat.of().parseHex(aid.replace(" ", ""));
				terminal.file = file == null ? null : Files.readAllBytes(path.resolveSibling(file));
				result.add(terminal);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + config, e);
		}
		return result;
	}

	/** Waits until the condition holds (timeout 0: no limit); false on timeout or interruption. */
	static boolean await(BooleanSupplier condition, long timeout) {
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout < 0");
		}
		long end = System.currentTimeMillis() + timeout;
		synchronized (LOCK) {
			try {
				while (!condition.getAsBoolean()) {
					long left = end - System.currentTimeMillis();
					if (timeout != 0 && left <= 0) {
						return false;
					}
					LOCK.wait(timeout == 0 ? 0 : left);
				}
				return true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** The readers as javax.smartcardio sees them. */
	static final class Terminals extends CardTerminals {

		// présence d'une carte au dernier waitForChange
		private final Map<CardTerminal, Boolean> seen = new HashMap<>();

		@Override
		public List<CardTerminal> list(State state) throws CardException {
			List<CardTerminal> result = new ArrayList<>();
			synchronized (LOCK) {
				for (StubTerminal terminal : current()) {
					boolean present = terminal.isCardPresent();
					boolean before = seen.getOrDefault(terminal, false);
					if (switch (state) {
					case ALL -> true;
					case CARD_PRESENT -> present;
					case CARD_ABSENT -> !present;
					case CARD_INSERTION -> present && !before;
					case CARD_REMOVAL -> !present && before;
					}) {
						result.add(terminal);
					}
				}
			}
			return result;
		}

		@Override
		public boolean waitForChange(long timeout) throws CardException {
			synchronized (LOCK) {
				Map<CardTerminal, Boolean> before = new HashMap<>(seen);
				// On a first call, any card already present counts as a change and true comes back
				// at once; javax.smartcardio blocks on a first call until a card is inserted or
				// removed.
				boolean changed = await(() -> !presence().equals(before), timeout);
				seen.clear();
				seen.putAll(presence());
				return changed;
			}
		}

		private static Map<CardTerminal, Boolean> presence() {
			Map<CardTerminal, Boolean> result = new HashMap<>();
			current().stream().filter(StubTerminal::isCardPresent).forEach(t -> result.put(t, true));
			return result;
		}
	}

	public static void main(String[] args) throws Exception {
		TerminalFactory factory = TerminalFactory.getDefault();
		System.out.println("TerminalFactory : " + factory.getType());
		for (CardTerminal terminal : factory.terminals().list()) {
			System.out.println(terminal.getName() + (terminal.isCardPresent() ? " : carte" : " : vide"));
		}
		System.out.println(new NFCReaderImpl().readNFC(List.of(args)));
	}
}
