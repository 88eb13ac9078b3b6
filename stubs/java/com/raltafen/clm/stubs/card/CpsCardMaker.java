package com.raltafen.clm.stubs.card;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in tool for the CPS card (a device): makes a test CA and, signed by it, a card for the cryptolib stand-in
 * and a TLS server key for the servers that stand in on loopback.
 * <p>
 * {@code java ... CpsCardMaker <folder> [pin] [idNatPS]} writes in the folder:
 * <ul>
 * <li>{@code card.p12}: the card, a PKCS#12 file whose password is the PIN (default 1234), with the key entries
 * {@code authentification} and {@code signature} (subject {@code CN=..., SERIALNUMBER=idNatPS}, default
 * 899700000001) and their chains;</li>
 * <li>{@code server.p12}: the key entry {@code server} for localhost / 127.0.0.1, password {@code changeit};</li>
 * <li>{@code truststoreJFSE.jks}: the CA, password {@code changeit}.</li>
 * </ul>
 */
public final class CpsCardMaker {

	public static final String PASSWORD = "changeit";

	private CpsCardMaker() {
	}

	public static void main(String[] args) throws Exception {
		make(Path.of(args[0]), args.length > 1 ? args[1] : "1234", args.length > 2 ? args[2] : "899700000001");
	}

	/**
	 * @return the CA certificate
	 */
	public static X509Certificate make(Path folder, String pin, String idNatPS) throws Exception {
		Files.createDirectories(folder);
		KeyPair caKeys = keyPair();
		X509Certificate ca = certificate("CN=CLM Test CA", caKeys, "CN=CLM Test CA", caKeys.getPrivate(), true, null);

		KeyStore card = KeyStore.getInstance("PKCS12");
		card.load(null, null);
		for (String alias : new String[] { "authentification", "signature" }) {
			KeyPair keys = keyPair();
			String subject = "CN=Dr Test " + alias + ",SERIALNUMBER=" + idNatPS;
			card.setKeyEntry(alias, keys.getPrivate(), pin.toCharArray(),
					new Certificate[] { certificate(subject, keys, "CN=CLM Test CA", caKeys.getPrivate(), false, null), ca });
		}
		store(card, folder.resolve("card.p12"), pin);

		KeyStore server = KeyStore.getInstance("PKCS12");
		server.load(null, null);
		KeyPair serverKeys = keyPair();
		GeneralNames names = new GeneralNames(new GeneralName[] { new GeneralName(GeneralName.dNSName, "localhost"),
				new GeneralName(GeneralName.iPAddress, "127.0.0.1") });
		server.setKeyEntry("server", serverKeys.getPrivate(), PASSWORD.toCharArray(),
				new Certificate[] { certificate("CN=localhost", serverKeys, "CN=CLM Test CA", caKeys.getPrivate(), false, names), ca });
		store(server, folder.resolve("server.p12"), PASSWORD);

		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("ca", ca);
		store(trust, folder.resolve("truststoreJFSE.jks"), PASSWORD);
		return ca;
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, boolean ca,
			GeneralNames altNames) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now ^ subject.hashCode()).abs(),
				new Date(now - 3_600_000L), new Date(now + 365L * 86_400_000L), new X500Name(subject), keys.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
				: KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		if (altNames != null) {
			builder.addExtension(Extension.subjectAlternativeName, false, altNames);
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	private static void store(KeyStore keyStore, Path file, String password) throws Exception {
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			keyStore.store(out, password.toCharArray());
		}
	}
}
