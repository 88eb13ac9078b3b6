/*
 * Checks assertion building against a ResipServer stub. A CLMSecurityContext carrying the stub's
 * URL and ids is installed as the provider. The test then verifies the signed SAML from
 * createAssertionMDK and the token from createTSN, and clears the URL to get the failure code. The
 * finally block undoes all shared state: the provider, the server and the http.nonProxyHosts
 * property.
 */
package com.raltafen.clm.security.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.TestCard;
import com.raltafen.clm.stubs.resip.ResipServer;
import com.raltafen.clm.tools.assertion.AssertionException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class AssertionTest {

	@Test
	void assertionAndTokensThroughTheResipServer() throws Exception {
		TestCard.init();
		// Read before the run so the finally block can put back the exact prior value, or clear
		// the key if it was unset.
		String nonProxyHosts = System.getProperty("http.nonProxyHosts");
		// Port 0 lets the stub bind a free loopback port; its four ids and TestCard.PIN are the
		// same values set on the context below.
		ResipServer server = new ResipServer(0, "J1", "N1", "K1", "D1", TestCard.PIN);
		CLMSecurityContext context = new CLMSecurityContext();
		context.setResipServerURL("http://127.0.0.1:" + server.getPort());
		context.setResipDaemonId("D1");
		context.setResipJfseId("J1");
		context.setResipIntegratorName("N1");
		context.setResipIntegratorKey("K1");
		// The lambda returns this one context on every call, so later edits such as clearing the
		// URL are seen by each new Assertion.
		CLMSecurityContext.setSecurityContextProvider(() -> context);
		try {
			byte[] saml = Base64.getDecoder().decode(new Assertion().createAssertionMDK("APP-42", null));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(saml));
			doc.getDocumentElement().setIdAttribute("ID", true);
			assertEquals("APP-42", doc.getElementsByTagNameNS("*", "AttributeValue").item(0).getTextContent());
			assertEquals("SyncAppId", doc.getElementsByTagNameNS("*", "Attribute").item(0).getAttributes().getNamedItem("Name").getNodeValue());
			// Opens card.p12 in the working directory with TestCard.PIN; the public key of its
			// "signature" entry must verify the XML signature.
			KeyStore card = KeyStore.getInstance(new File("card.p12"), TestCard.PIN.toCharArray());
			DOMValidateContext signature = new DOMValidateContext(card.getCertificate("signature").getPublicKey(),
					doc.getElementsByTagNameNS("*", "Signature").item(0));
			assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(signature).validate(signature));

			String tsn = new String(Base64.getDecoder().decode(new Assertion().createTSN("U1", true)));
			assertTrue(tsn.contains("<wsse:Username>U1</wsse:Username>"));

			context.setResipServerURL(null);
			// With the server URL cleared, createTSN for a user fails with TOOLS_ASS_004, while
			// the no-argument overload on the next line still returns a wsse:Security header.
			assertEquals("TOOLS_ASS_004", assertThrows(AssertionException.class, () -> new Assertion().createTSN("U1", true)).getCode());
			assertTrue(new Assertion().createTSN().startsWith("<wsse:Security"));
		} finally {
			CLMSecurityContext.setSecurityContextProvider(null);
			server.stop();
			if (nonProxyHosts == null) {
				System.clearProperty("http.nonProxyHosts");
			} else {
				System.setProperty("http.nonProxyHosts", nonProxyHosts);
			}
		}
	}
}
