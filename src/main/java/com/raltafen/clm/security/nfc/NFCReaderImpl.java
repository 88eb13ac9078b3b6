/*
 * Finds PC/SC terminals through the default TerminalFactory and reads a card on several of them at
 * once, returning the first content read. readNFC chooses the terminals: the one named by the
 * first list entry if there is one, otherwise each listed terminal that passes
 * TerminalReader.checkValidity. parallelRead then runs one TerminalReader per terminal on a thread
 * pool and takes the first success. The static block sets smartcardio system properties when the
 * class loads, before any terminal lookup here.
 */
package com.raltafen.clm.security.nfc;

import com.raltafen.clm.security.CLMSecurityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe chargée de lire les informations contenues dans la carte NFC.
 */
public class NFCReaderImpl implements NFCReader {
    private final Logger logger = LogManager.getLogger(NFCReaderImpl.class.getName());

    static {
        // Turns off the GET RESPONSE that the JDK provider would otherwise send by itself for T=0
        // and T=1 cards.
        System.setProperty("sun.security.smartcardio.t0GetResponse", "false");
        System.setProperty("sun.security.smartcardio.t1GetResponse", "false");

        // Workaround MacOS
        if (System.getProperty("os.name").toUpperCase().contains("MAC")) {
            System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
        }

    }

	@Override
	public String readNFC(List<String> readerNames) throws CLMSecurityException {
		// Only the first name is used. A null or empty list passes null, which selects the
		// probe-all path.
		List<CardTerminal> terminals = getAvailableTerminals(CollectionUtils.isNotEmpty(readerNames) ? readerNames.getFirst() : null);
		if (logger.isTraceEnabled()) {
			ArrayList<String> names = new ArrayList<>();
			terminals.forEach(v -> names.add(v.getName()));
			logger.trace("NFC compatible terminals : [{}]", String.join(",", names));
		}

        return parallelRead(terminals);
	}

	/**
	 * Turns a null from readCard into an exception, so invokeAny treats that terminal as failed
	 * and keeps waiting for the others.
	 */
	private static class TerminalCallable implements Callable<String> {

        private final TerminalReader reader;

        public TerminalCallable(TerminalReader reader) {
            this.reader = reader;
        }

		@Override
		public String call() throws Exception {
            String content = reader.readCard();
            if (content == null) {
                // lecture en échec : ce lecteur ne donne pas de résultat à invokeAny
                throw new CLMSecurityException(SEC_DAEMON_NFC_READ_ERROR);
            }
            return content;
        }
    }

    private String parallelRead(List<CardTerminal> terminals) throws CLMSecurityException {
        // This check also keeps newFixedThreadPool from getting a size of 0, which it rejects with
        // IllegalArgumentException.
        if (terminals.isEmpty()) {
            throw new CLMSecurityException(SEC_DAEMON_NO_NFC_READER);
        }
        List<TerminalCallable> callables = terminals.stream()
            .map(TerminalReader::new)
            .map(TerminalCallable::new)
            .toList();

		// One thread per terminal lets every reader wait for a card at the same time. Once one
		// task succeeds, invokeAny cancels the rest, and TerminalReader.waitForCardPresent checks
		// for that interrupt between its one-second waits. Closing the executor waits for those
		// tasks to end.
		try (ExecutorService executor = Executors.newFixedThreadPool(terminals.size())) {
            return executor.invokeAny(callables, TerminalReader.NFC_TIMEOUT, TimeUnit.MILLISECONDS);

		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// A timeout after 60000 ms and a case where every task failed, for example every
			// reader returning null, end up with the same code.
			logger.debug("timeout de l'executor");
			throw new CLMSecurityException(SEC_DAEMON_NFC_READ_EMPTY);
		}
	}

	private List<CardTerminal> getAvailableTerminals(String terminal) throws CLMSecurityException {
		List<CardTerminal> availableTerminals;
		// liste des terminaux
		CardTerminals cardTerminals = TerminalFactory.getDefault().terminals();

		// on a spécifié le lecteur à utiliser
		if (StringUtils.isNotBlank(terminal)) {
			logger.debug("get terminal by resource : {}", terminal);
			// on le récupère à partir de son name
			CardTerminal cardTerminal = cardTerminals.getTerminal(terminal);
			// A named terminal skips checkValidity and is used as it is. A name that getTerminal
			// does not find is rejected.
			if (cardTerminal != null) {
				// c'est celui-là qu'on utilise
				availableTerminals = Collections.singletonList(cardTerminal);
			} else {
				// pas de lecteur correspondant au name spécifié
				throw new CLMSecurityException(SEC_DAEMON_NO_NFC_READER);
			}
		} else {
			// Each terminal is probed briefly by checkValidity. If none pass, the empty list is
			// rejected later by parallelRead.
			availableTerminals = getTerminalList(cardTerminals).stream()
				.filter(t->new TerminalReader(t).checkValidity())
				.toList();
		}

		return availableTerminals;
	}

	private List<CardTerminal> getTerminalList(CardTerminals terminals) throws CLMSecurityException {
		List<CardTerminal> result;

        try {
            result = terminals.list();
            // A null or empty list and a listing CardException both give NO_NFC_READER.
            if (CollectionUtils.isEmpty(result)) {
                throw new CLMSecurityException(SEC_DAEMON_NO_NFC_READER);
            }


            if (logger.isTraceEnabled()) {
                ArrayList<String> names = new ArrayList<>();
                result.forEach(t -> names.add(t.getName()));
                logger.debug("Terminal list :  : [{}]", String.join(",", names));
            }
        } catch (CardException e) {
            throw new CLMSecurityException(SEC_DAEMON_NO_NFC_READER);
        }

		return result;
	}

}
