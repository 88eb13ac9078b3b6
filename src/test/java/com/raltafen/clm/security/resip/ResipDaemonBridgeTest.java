/*
 * Exercises each daemon function through ResipDaemonBridge.clmGenericCall as XML strings. input
 * builds a DaemonInput, send marshals it with JAXB and unmarshals the answer into the expected
 * response class, and call is send with the test card's PIN. The card's certificates are loaded
 * separately from card.p12 with the same PIN, so signatures and SAML or XAdES documents returned
 * by the bridge can be checked with the JDK verifiers. Several tests change process-wide state,
 * such as log levels, system properties and reader files, and put it back in finally blocks.
 */
package com.raltafen.clm.security.resip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.security.TestCard;
import com.raltafen.clm.security.remote.HandshakeData;
import com.raltafen.clm.security.remote.SAMLData;
import com.raltafen.clm.security.remote.XadesData;
import com.raltafen.clm.security.resip.DaemonInput.Function;
import com.raltafen.clm.security.resip.utils.ResipSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import jakarta.xml.bind.JAXB;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The RESIP daemon's handler as the daemon calls it: a DaemonInput as XML in, the answer as XML out.
 */
class ResipDaemonBridgeTest {

	/**
	 * Loaded once in card(); certificate() reads its entries "signature" and "authentification".
	 */
	private static KeyStore card;

	@BeforeAll
	static void card() throws Exception {
		TestCard.init();
		card = KeyStore.getInstance(new File("card.p12"), TestCard.PIN.toCharArray());
	}

	@Test
	void init() throws Exception {
		InitResponse init = call(InitResponse.class, Function.INIT);
		assertEquals("OK", init.getStatus());
		assertEquals(TestCard.ID_NAT_PS, init.getCpsCard().getInfosPS().getIdNatPS());
		// The key-store info travels as a serialized string inside the XML answer, so it is
		// deserialized before its certificate is compared with the one in card.p12.
		CPSKeyStoreInfo keys = ResipSerializer.deserialize(init.getKeyStoreInfo(), CPSKeyStoreInfo.class);
		assertEquals(certificate("signature"), keys.getSignatureCertificate());

		// 0000 is taken to differ from TestCard.PIN; the answer must be KO with
		// SEC_DAEMON_CPS_001, not an exception.
		InitResponse wrongPin = send(InitResponse.class, input(Function.INIT, "0000", null));
		assertEquals("KO", wrongPin.getStatus());
		assertEquals("SEC_DAEMON_CPS_001", wrongPin.getErrorCode());
	}

	@Test
	void assertion() throws Exception {
		// The argument SyncAppId=abc must come back as a SAML Attribute named SyncAppId with text
		// abc, inside an assertion signed with the card's signature key.
		AssertionResponse response = call(AssertionResponse.class, Function.ASSERTION, "SyncAppId=abc");
		Element assertion = (Element) ResipSerializer.deserialize(response.getSamlData(), SAMLData.class).getAssertionPS();
		// The "*" namespace matches Attribute in any namespace; item(0) takes the first one in
		// document order.
		Element attribute = (Element) assertion.getElementsByTagNameNS("*", "Attribute").item(0);
		assertEquals("SyncAppId", attribute.getAttribute("Name"));
		assertEquals("abc", attribute.getTextContent());
		// The whole owner document is passed because verifies finds the ds:Signature and registers
		// ID attributes across the document, not just under this element.
		assertTrue(verifies(assertion.getOwnerDocument(), certificate("signature").getPublicKey()));
	}

	@Test
	void tsnAssertion() {
		// Only the presence of the Username element with the given user is checked, as a substring
		// of the returned text.
		TSNAssertionResponse response = call(TSNAssertionResponse.class, Function.TSN_ASSERTION, "user1");
		assertEquals("OK", response.getStatus());
		assertTrue(response.getAssertion().contains("<wsse:Username>user1</wsse:Username>"));
	}

	@Test
	void check() {
		CheckResponse response = call(CheckResponse.class, Function.CHECK);
		assertEquals("OK", response.getStatus());
		assertEquals(TestCard.ID_NAT_PS, response.getCpsCard().getInfosPS().getIdNatPS());
		// The holder's identifier must match both in the card section and in the check result.
		assertEquals(TestCard.ID_NAT_PS, response.getResult().getIdNatPS());
	}

	/** With debug logging on, the request is logged without the card's PIN. */
	@Test
	void pinNotLogged() {
		String name = ResipDaemonBridge.class.getName();
		StringWriter log = new StringWriter();
		// The appender's name, pin, is what removeAppender uses in finally.
		Appender appender = WriterAppender.createAppender(null, null, log, "pin", false, true);
		appender.start();
		// DEBUG is raised only on the bridge's logger so that its request XML gets logged; finally
		// sets ERROR rather than the level found before.
		Configurator.setLevel(name, Level.DEBUG);
		LoggerConfig logger = LoggerContext.getContext(false).getConfiguration().getLoggerConfig(name);
		logger.addAppender(appender, null, null);
		try {
			assertEquals("OK", call(StateResponse.class, Function.STATE).getStatus());
		} finally {
			logger.removeAppender("pin");
			Configurator.setLevel(name, Level.ERROR);
		}
		// This first assertion proves the request was logged at all, so the check for the absent
		// PIN cannot pass on an empty log.
		assertTrue(log.toString().contains("<function>STATE</function>"));
		assertFalse(log.toString().contains("<pinCode>" + TestCard.PIN));
	}

	/** Without PIN and with the CPS frames off, the card is not signed until a call brings the PIN. */
	@Test
	void stateAndNoPin() {
		// Clears any PIN left in CryptoLibWrapper by earlier tests, so none of them can open the
		// card here.
		CryptoLibWrapper.resetPinDialog();
		// No PIN and CPS frames off: the expected answer is KO with CRYPTO_PIN_ABSENT, and a STATE
		// sent next must report the card as not signed.
		InitResponse noPin = send(InitResponse.class, input(Function.INIT, null, false));
		assertEquals("KO", noPin.getStatus());
		assertEquals("CRYPTO_PIN_ABSENT", noPin.getErrorCode());
		assertFalse(send(StateResponse.class, input(Function.STATE, null, false)).getSigned());

		// call sends TestCard.PIN; the STATE without PIN that follows then reports signed, so the
		// PIN is kept between calls.
		assertEquals("OK", call(InitResponse.class, Function.INIT).getStatus());
		assertTrue(send(StateResponse.class, input(Function.STATE, null, false)).getSigned());
	}

	@Test
	void xades() throws Exception {
		XadesData data = new XadesData();
		data.setSignatureTime(new Date());
		data.setSignatureId("sig-1");
		data.setSubmissionSetId("1.2.250.1.1");
		// Each reference maps a document name to the Base64 SHA-256 digest of its content, here
		// the UTF-8 bytes of "document".
		data.setReferences(Map.of("doc1.xml", Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest("document".getBytes(StandardCharsets.UTF_8)))));
		XadesResponse response = call(XadesResponse.class, Function.XADES, ResipSerializer.serialize(data));
		assertEquals("OK", response.getStatus());
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because verifies looks up ds:Signature by namespace.
		dbf.setNamespaceAware(true);
		Document signature = dbf.newDocumentBuilder()
				.parse(new ByteArrayInputStream(response.getSignature().getBytes(StandardCharsets.UTF_8)));
		assertTrue(verifies(signature, certificate("signature").getPublicKey()));
	}

	@Test
	void handshake() throws Exception {
		byte[] data = new byte[36];
		new SecureRandom().nextBytes(data);
		String handshake = ResipSerializer.serialize(new HandshakeData(data));
		PublicKey key = certificate("authentification").getPublicKey();

		// With only the handshake argument, the expected signature is raw NONEwithRSA over the
		// data with the authentication key.
		byte[] none = call(HandshakeResponse.class, Function.HANDSHAKE, handshake).getSignature();
		assertTrue(verifies("NONEwithRSA", key, data, none));

		// Adding a serialized SecureRandom and the protocol name TLSv1.2 switches the expected
		// algorithm to SHA256withRSA over the same data and key.
		String random = ResipSerializer.serialize(SecureRandom.getInstance("SHA1PRNG"));
		byte[] sha256 = call(HandshakeResponse.class, Function.HANDSHAKE, handshake, random, "TLSv1.2").getSignature();
		assertTrue(verifies("SHA256withRSA", key, data, sha256));
	}

	@Test
	void sign() throws Exception {
		// The arguments are the text and the algorithm name; verification uses the signature
		// certificate, not the authentication one.
		byte[] signature = call(SignatureResponse.class, Function.SIGN, "données", "SHA256withRSA").getSignature();
		assertTrue(verifies("SHA256withRSA", certificate("signature").getPublicKey(), "données".getBytes(), signature));
	}

	/** A bad buffer, then the card library or MICA missing at the bridge's start. */
	@Test
	void errors() throws Exception {
		// Input that is not XML must still give an XML answer, readable as DaemonResponse, with
		// KO, a label and a stack.
		DaemonResponse bad = JAXB.unmarshal(new StringReader(new ResipDaemonBridge().clmGenericCall("pas du XML")),
				DaemonResponse.class);
		assertEquals("KO", bad.getStatus());
		assertNotNull(bad.getErrorLabel());
		assertNotNull(bad.getStack());

		Field initialized = ResipDaemonBridge.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		for (String library : List.of("cryptolib.card", "cryptolib.mica")) {
			String path = System.getProperty(library);
			// Setting the static initialized field to false together with clearing the property is
			// expected to make INIT fail with an InstallException at the top of the stack.
			initialized.set(null, false);
			System.clearProperty(library);
			try {
				DaemonResponse response = call(DaemonResponse.class, Function.INIT);
				assertEquals("KO", response.getStatus());
				assertTrue(response.getStack().startsWith(InstallException.class.getName()));
			} finally {
				// System.setProperty throws on a null value, so this relies on both properties
				// being set before the test.
				System.setProperty(library, path);
			}
		}
		// A last INIT with both properties restored must succeed, so the failed start-ups leave
		// the bridge usable for later tests.
		assertEquals("OK", call(InitResponse.class, Function.INIT).getStatus());
	}

	/** The same call naming reader A: mode 0 takes it, modes 2 and 1 take the CPS reader B. */
	@Test
	void readerModes() throws Exception {
		Path config = Path.of("lecteurSV.xml");
		Path readers = Path.of("lecteurs.properties");
		// The original lecteurSV.xml is kept in memory and written back both after the mode loop
		// and in finally.
		byte[] sample = Files.readAllBytes(config);
		// Two readers, A and B, with the card in B, while the input names A as its CPS resource.
		System.setProperty("cryptolib.readers", "A,B");
		System.setProperty("cryptolib.cardReader", "B");
		DaemonInput input = input(Function.CHECK, TestCard.PIN, null);
		input.setCpsResource("A");
		try {
			// lecteurs.properties maps lecteurCPS to B and lecteurVitale to A; finally deletes it.
			Files.writeString(readers, "lecteurCPS=B\nlecteurVitale=A\n");
			for (String mode : List.of("2", "1")) {
				Files.writeString(config, "<lecteurSV><configuration><modeLecteur>" + mode
						+ "</modeLecteur></configuration></lecteurSV>");
				// In modes 2 and 1 the check must resolve to reader B even though the input names
				// A.
				assertEquals("B", send(CheckResponse.class, input).getResult().getResource(), "mode " + mode);
			}
			System.setProperty("cryptolib.readers", "B");
			// With B the only reader listed, the same call must fail with SEC_DAEMON_004.
			assertEquals("SEC_DAEMON_004", send(CheckResponse.class, input).getErrorCode());

			// With the sample configuration back, A is used as named; as the card sits in B, the
			// answer is KO with a label ending in "lecteur A".
			Files.write(config, sample);
			CheckResponse mode0 = send(CheckResponse.class, input);
			assertEquals("KO", mode0.getStatus());
			assertTrue(mode0.getErrorLabel().endsWith("lecteur A"));
		} finally {
			Files.write(config, sample);
			Files.deleteIfExists(readers);
			System.clearProperty("cryptolib.readers");
			System.clearProperty("cryptolib.cardReader");
			// Clears the reader the calls left selected in CryptoLibWrapper, which later tests
			// would otherwise inherit.
			CryptoLibWrapper.setResource(null);
		}
	}

	private static X509Certificate certificate(String alias) throws Exception {
		return (X509Certificate) card.getCertificate(alias);
	}

	private static boolean verifies(String algorithm, PublicKey key, byte[] data, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(signature);
	}

	/** The enveloped or detached ds:Signature of the document, its ID attributes registered again after parsing. */
	private static boolean verifies(Document document, PublicKey key) throws Exception {
		// A parsed document has no attributes typed as IDs, so each ID or Id attribute is marked
		// as one; otherwise same-document references such as "#_r1" could not be resolved during
		// validation.
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			for (String id : List.of("ID", "Id")) {
				if (element.hasAttribute(id)) {
					element.setIdAttribute(id, true);
				}
			}
		}
		// Only the first ds:Signature in document order is validated; with none, item(0) is null
		// and the constructor throws instead of returning false.
		DOMValidateContext context = new DOMValidateContext(key,
				document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		// validate checks the SignedInfo signature with the key and the digest of every reference.
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	private static DaemonInput input(Function function, String pin, Boolean cpsFrameEnabled, String... args) {
		DaemonInput input = new DaemonInput();
		input.setFunction(function);
		input.setPinCode(pin);
		input.setCpsFrameEnabled(cpsFrameEnabled);
		// The arguments are appended in the order given.
		input.getArgs().addAll(List.of(args));
		return input;
	}

	private static <T> T call(Class<T> answer, Function function, String... args) {
		return send(answer, input(function, TestCard.PIN, null, args));
	}

	private static <T> T send(Class<T> answer, DaemonInput input) {
		StringWriter xml = new StringWriter();
		JAXB.marshal(input, xml);
		return JAXB.unmarshal(new StringReader(new ResipDaemonBridge().clmGenericCall(xml.toString())), answer);
	}
}
