package com.raltafen.clm.security;

import com.raltafen.clm.stubs.card.CpsCardMaker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;

/**
 * The stand-in CPS card of the tests, made once per run in the working directory (target/daemon): card.p12,
 * server.p12, truststoreJFSE.jks, the sample lecteurSV.xml and a MICA library file.
 */
public final class TestCard {

	public static final String PIN = "1234";
	public static final String ID_NAT_PS = "899700000001";
	public static final X509Certificate CA;

	static {
		try {
			// Path.of("") is the working directory, so card.p12, server.p12 and the trust store
			// are written there.
			CA = CpsCardMaker.make(Path.of("").toAbsolutePath(), PIN, ID_NAT_PS);
			// Without the basedir property, the stubs folder is looked for two levels above the
			// working directory.
			Files.copy(Path.of(System.getProperty("basedir", "../.."), "stubs", "lecteurSV.xml"), Path.of("lecteurSV.xml"),
					StandardCopyOption.REPLACE_EXISTING);
			// The file is created empty; only its absolute path is passed on, through
			// cryptolib.mica below.
			Files.writeString(Path.of("libmica.so"), "");
			System.setProperty("cryptolib.card", Path.of("card.p12").toAbsolutePath().toString());
			System.setProperty("cryptolib.mica", Path.of("libmica.so").toAbsolutePath().toString());
		} catch (Exception e) {
			// After this error the JVM marks the class unusable, so every later use of TestCard
			// fails with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestCard() {
	}

	/** Makes the card, once. */
	public static void init() {
		// the static initialiser does the work
	}
}
