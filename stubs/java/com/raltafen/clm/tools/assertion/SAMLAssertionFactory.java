package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.security.remote.SAMLData;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/* Stand-in for the assertion library's SAML factory: a SAML 2.0 assertion naming the health professional,
 * valid 10 minutes, enveloped-signed (RSA-SHA256, exclusive c14n) with the given key and certificate. */
public class SAMLAssertionFactory {

	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

	public SAMLData createAssertionPS(X509Certificate certificate, PrivateKey privateKey, String cpsId,
			Map<String, String> attributes) throws AssertionException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
			String id = "_" + UUID.randomUUID();

			Element assertion = add(doc, "Assertion", null);
			assertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml2", SAML);
			assertion.setAttribute("ID", id);
			assertion.setIdAttribute("ID", true);
			assertion.setAttribute("IssueInstant", now.toString());
			assertion.setAttribute("Version", "2.0");
			add(assertion, "Issuer", certificate.getSubjectX500Principal().toString());
			Element subject = add(assertion, "Subject", null);
			add(subject, "NameID", cpsId);
			Element conditions = add(assertion, "Conditions", null);
			conditions.setAttribute("NotBefore", now.toString());
			conditions.setAttribute("NotOnOrAfter", now.plus(10, ChronoUnit.MINUTES).toString());
			if (attributes != null && !attributes.isEmpty()) {
				Element statement = add(assertion, "AttributeStatement", null);
				attributes.forEach((name, value) -> {
					Element attribute = add(statement, "Attribute", null);
					attribute.setAttribute("Name", name);
					add(attribute, "AttributeValue", value);
				});
			}

			XMLSignatureFactory xsf = XMLSignatureFactory.getInstance("DOM");
			KeyInfoFactory kif = xsf.getKeyInfoFactory();
			// la signature suit l'Issuer, comme le veut le schema SAML
			DOMSignContext context = new DOMSignContext(privateKey, assertion, subject);
			context.setDefaultNamespacePrefix("ds");
			xsf.newXMLSignature(xsf.newSignedInfo(
					xsf.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					xsf.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
					List.of(xsf.newReference("#" + id, xsf.newDigestMethod(DigestMethod.SHA256, null),
							List.of(xsf.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
									xsf.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null))),
					kif.newKeyInfo(List.of(kif.newX509Data(List.of(certificate))))).sign(context);

			LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", false);
			return new SAMLData(serializer.writeToString(doc));
		} catch (Exception e) {
			throw new AssertionException("TOOLS_ASS_001", e, e.getMessage());
		}
	}

	private static Element add(Node parent, String name, String text) {
		Document doc = parent instanceof Document d ? d : parent.getOwnerDocument();
		Element element = doc.createElementNS(SAML, "saml2:" + name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}
}
