package com.raltafen.clm.cryptolib;

import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CheckResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/* Stand-in for the CPS card library (cryptolib): the card is a PKCS#12 file whose password is the card's PIN,
 * holding the entries "authentification" and "signature". System properties: cryptolib.card, cryptolib.mica
 * (see OSHandler); cryptolib.readers = reader names, comma-separated (default "CPS"); cryptolib.cardReader = the
 * reader holding the card (default: the first). Codes: CRYPTO_NO_CARD (no card file, or not in this reader),
 * CRYPTO_PIN_KO (wrong PIN, forgotten), CRYPTO_PIN_ABSENT, CRYPTO_CARD_KO (unreadable, entry missing), CRYPTO_SIGN_KO. */
public final class CryptoLibWrapper {

	public enum Mode {
		DISPLAY_ALL_ERRORS, DISPLAY_NO_ERRORS
	}

	private static Mode mode = Mode.DISPLAY_ALL_ERRORS;
	private static String resource;
	private static String pin;
	// carte ouverte, gardee tant que le lecteur et le PIN ne changent pas
	private static KeyStore keyStore;
	private static String openedWith;
	private static CPSCard cpsCard;

	private CryptoLibWrapper() {
	}

	public static synchronized void setMode(Mode newMode) {
		mode = newMode;
	}

	public static synchronized void setResource(String reader) {
		resource = reader;
	}

	public static synchronized void setPin(String newPin) {
		pin = newPin;
	}

	public static synchronized void resetPinDialog() {
		pin = null;
	}

	/** Demande le code PIN sur l'entree standard. */
	public static synchronized String getPin() throws CryptoLibException {
		System.out.print("Code PIN de la carte CPS : ");
		// une ligne, lue octet par octet : un lecteur tamponne avalerait les saisies suivantes
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			int c;
			while ((c = System.in.read()) != -1 && c != '\n') {
				line.write(c);
			}
			pin = c == -1 && line.size() == 0 ? null : line.toString().strip();
		} catch (IOException e) {
			pin = null;
		}
		if (pin == null) {
			throw new UnsignedCardException("Code PIN non saisi");
		}
		return pin;
	}

	public static synchronized Boolean isSigned() {
		return keyStore != null && pin != null && (resource() + '\n' + pin).equals(openedWith);
	}

	public static List<String> getResources() {
		return Arrays.stream(System.getProperty("cryptolib.readers", "CPS").split(",")).map(String::trim).toList();
	}

	public static List<String> getResources(boolean cpsOnly) {
		boolean card = new File(OSHandler.INSTANCE.getOS().getCryptoLib()).isFile();
		return cpsOnly ? (card ? List.of(cardReader()) : List.of()) : getResources();
	}

	public static synchronized CPSCard readCard() throws CryptoLibException {
		return cpsCard = new CPSCard(new CPSCard.InfosPS(idNat(getSignatureCertificate())));
	}

	/** La derniere carte lue, ou null. */
	public static synchronized CPSCard getCPSCard() {
		return cpsCard;
	}

	public static synchronized CheckResult checkCard() throws CryptoLibException {
		return new CheckResult(resource(), readCard().getInfosPS().getIdNatPS());
	}

	public static byte[] sign(byte[] data, String algorithm) throws CryptoLibException {
		return sign(data, algorithm, CertificateType.SIGNATURE, null);
	}

	public static byte[] signNoneWithRSA(byte[] data) throws CryptoLibException {
		return sign(data, "NONEwithRSA", CertificateType.AUTHENTICATION, null);
	}

	public static synchronized byte[] sign(byte[] data, String algorithm, CertificateType type, SecureRandom random)
			throws CryptoLibException {
		PrivateKey key = getPrivateKey(type);
		try {
			Signature signature = Signature.getInstance(algorithm);
			signature.initSign(key, random);
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new CryptoLibException("CRYPTO_SIGN_KO", "Signature impossible : " + e.getMessage(), e);
		}
	}

	public static X509Certificate getSignatureCertificate() throws CryptoLibException {
		return (X509Certificate) entry(CertificateType.SIGNATURE).getCertificate();
	}

	public static X509Certificate[] getAuthenticationCertificationChain() throws CryptoLibException {
		return (X509Certificate[]) entry(CertificateType.AUTHENTICATION).getCertificateChain();
	}

	public static PrivateKey getAuthentificationPrivateKey() throws CryptoLibException {
		return getPrivateKey(CertificateType.AUTHENTICATION);
	}

	public static PrivateKey getAuthenticationPrivateKey() throws CryptoLibException {
		return getPrivateKey(CertificateType.AUTHENTICATION);
	}

	public static PrivateKey getPrivateKey(CertificateType type) throws CryptoLibException {
		return entry(type).getPrivateKey();
	}

	private static synchronized PrivateKeyEntry entry(CertificateType type) throws CryptoLibException {
		try {
			if (open().getEntry(type.alias, new PasswordProtection(pin.toCharArray())) instanceof PrivateKeyEntry entry) {
				return entry;
			}
		} catch (GeneralSecurityException e) {
			throw new CryptoLibException("CRYPTO_CARD_KO", e.getMessage(), e);
		}
		throw new CryptoLibException("CRYPTO_CARD_KO", "Entrée absente de la carte : " + type.alias, null);
	}

	private static String cardReader() {
		return System.getProperty("cryptolib.cardReader", getResources().getFirst());
	}

	private static String resource() {
		return resource != null ? resource : cardReader();
	}

	private static KeyStore open() throws CryptoLibException {
		File card = new File(OSHandler.INSTANCE.getOS().getCryptoLib());
		if (!card.isFile() || !resource().equals(cardReader())) {
			throw new CryptoLibException("CRYPTO_NO_CARD", "Pas de carte CPS dans le lecteur " + resource(), null);
		}
		if (isSigned()) {
			return keyStore;
		}
		if (pin == null && mode == Mode.DISPLAY_NO_ERRORS) {
			throw new UnsignedCardException("Code PIN non présenté");
		}
		String code = pin != null ? pin : getPin();
		try (InputStream in = new FileInputStream(card)) {
			keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, code.toCharArray());
			openedWith = resource() + '\n' + code;
			return keyStore;
		} catch (IOException | GeneralSecurityException e) {
			keyStore = null;
			if (e.getCause() instanceof UnrecoverableKeyException) {
				pin = null;
				throw new CryptoLibException("CRYPTO_PIN_KO", "Code PIN incorrect", e);
			}
			throw new CryptoLibException("CRYPTO_CARD_KO", "Carte CPS illisible : " + e.getMessage(), e);
		}
	}

	/** Identifiant national : attribut serialNumber (2.5.4.5) du sujet, sinon son CN. */
	private static String idNat(X509Certificate certificate) throws CryptoLibException {
		String cn = null;
		try {
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal()
					.getName(X500Principal.RFC2253, Map.of("2.5.4.5", "SERIALNUMBER"))).getRdns()) {
				if ("SERIALNUMBER".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
				cn = "CN".equalsIgnoreCase(rdn.getType()) ? rdn.getValue().toString() : cn;
			}
		} catch (InvalidNameException e) {
			throw new CryptoLibException("CRYPTO_CARD_KO", e.getMessage(), e);
		}
		return cn;
	}
}
