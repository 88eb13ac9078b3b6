/*
 * Builds and signs a XAdES-BES signature in a fresh DOM document with the javax.xml.crypto.dsig
 * API. signXades builds three ds:Object elements: a manifest of caller-supplied document digests,
 * the XAdES qualifying properties, and a signature property that holds the submission-set
 * identifier. It then signs a SignedInfo that references each of them by Id and serialises the
 * resulting ds:Signature element to text. The child helper builds the namespaced
 * qualifying-properties tree. Every Id is derived from signatureId, so that value must be unique
 * in the output and usable as an XML Id.
 */
package com.raltafen.clm.security.xades;

import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signature XAdES-BES (RSA-SHA256) d'un lot de soumission (IHE XDM) : la signature porte sur un
 * ds:Manifest des condensats des documents, sur les propriétés signées XAdES et sur une
 * ds:SignatureProperty contenant l'identifiant du lot.
 */
public final class XadesSignatureBuilder {

	private static final String DS = XMLSignature.XMLNS;
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	private XadesSignatureBuilder() {
	}

	/**
	 * @param references URI (ou identifiant) du document → condensat SHA-256 en base64
	 * @return le texte XML de l'élément ds:Signature (sans déclaration XML)
	 */
	public static String signXades(Date signatureTime, PrivateKey privateKey, X509Certificate certificate,
			String signatureId, String submissionSetId, Map<String, String> references) throws Exception {
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		// The empty document becomes the signature's parent: sign appends ds:Signature as its
		// document element, and the serialisation at the end reads that element back.
		DOMSignContext signContext = new DOMSignContext(privateKey, doc);
		// Makes the marshaller prefix signature elements with ds:, matching the ds: elements
		// created by hand inside the certificate digest.
		signContext.setDefaultNamespacePrefix("ds");

		DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
		// Exclusive canonicalisation, applied as the single transform of each same-document
		// reference in SignedInfo.
		List<Transform> c14n = List.of(
				fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));

		// (1) Manifest des documents du lot, condensats fournis par l'appelant
		List<Reference> docRefs = new ArrayList<>();
		// Each map entry becomes a ds:Reference whose digest value is used as given after base64
		// decoding, not recomputed; a value that is not base64 makes decode throw
		// IllegalArgumentException, and the map's iteration order sets the order of the
		// references.
		for (Map.Entry<String, String> entry : references.entrySet()) {
			docRefs.add(fac.newReference(entry.getKey(), sha256, null, null, null,
					Base64.getDecoder().decode(entry.getValue())));
		}
		// Example: signatureId "sig1" gives the Ids sig1-manifest, sig1-signedprops and
		// sig1-submissionset, all three referenced from SignedInfo.
		String manifestId = signatureId + "-manifest";
		XMLObject manifestObject = fac.newXMLObject(List.of(fac.newManifest(docRefs, manifestId)), null, null, null);

		// (2) Propriétés signées XAdES
		String signedPropsId = signatureId + "-signedprops";
		Element qualifying = doc.createElementNS(XADES, "xades:QualifyingProperties");
		// createElementNS records the namespace but adds no declaration attribute, so the xades
		// prefix is declared explicitly on the root of the subtree.
		qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
		// Target points back to the ds:Signature, whose Id is set to signatureId when the
		// signature is created below.
		qualifying.setAttribute("Target", "#" + signatureId);
		Element signedProps = child(qualifying, XADES, "xades:SignedProperties", null);
		signedProps.setAttribute("Id", signedPropsId);
		// Registers Id as an ID attribute for this sign context so that the #signedprops reference
		// can be dereferenced; an attribute set with setAttribute alone is not treated as an ID.
		signContext.setIdAttributeNS(signedProps, null, "Id");
		Element sigProps = child(signedProps, XADES, "xades:SignedSignatureProperties", null);
		child(sigProps, XADES, "xades:SigningTime",
				signatureTime.toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
		Element cert = child(child(sigProps, XADES, "xades:SigningCertificate", null), XADES, "xades:Cert", null);
		Element certDigest = child(cert, XADES, "xades:CertDigest", null);
		child(certDigest, DS, "ds:DigestMethod", null).setAttribute("Algorithm", DigestMethod.SHA256);
		// SHA-256 digest over the DER encoding of the signer certificate.
		child(certDigest, DS, "ds:DigestValue", Base64.getEncoder()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
		Element issuerSerial = child(cert, XADES, "xades:IssuerSerial", null);
		// getName gives the RFC 2253 string form of the issuer name.
		child(issuerSerial, DS, "ds:X509IssuerName", certificate.getIssuerX500Principal().getName());
		child(issuerSerial, DS, "ds:X509SerialNumber", certificate.getSerialNumber().toString());
		XMLObject xadesObject = fac.newXMLObject(List.of(new DOMStructure(qualifying)), null, null, null);

		// (3) Identifiant du lot de soumission en propriété de signature
		String submissionSetPropId = signatureId + "-submissionset";
		// The property holds a text node with the submission-set identifier, targets the signature
		// Id, and carries its own Id so SignedInfo can reference it.
		SignatureProperty property = fac.newSignatureProperty(
				List.of(new DOMStructure(doc.createTextNode(submissionSetId))), "#" + signatureId, submissionSetPropId);
		XMLObject propertiesObject = fac.newXMLObject(
				List.of(fac.newSignatureProperties(List.of(property), null)), null, null, null);

		// Only these three same-document objects are signed directly; the documents are covered
		// through the manifest digests, and core XML-DSig validation does not check manifest
		// references. The type URI on the second reference marks it as XAdES SignedProperties.
		List<Reference> signedRefs = List.of(
				fac.newReference("#" + manifestId, sha256, c14n, Manifest.TYPE, null),
				fac.newReference("#" + signedPropsId, sha256, c14n, "http://uri.etsi.org/01903#SignedProperties", null),
				fac.newReference("#" + submissionSetPropId, sha256, c14n, null, null));
		// RSA_SHA256 requires privateKey to be an RSA key.
		SignedInfo signedInfo = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), signedRefs);

		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// KeyInfo carries the signer certificate in an X509Data element.
		KeyInfo keyInfo = kif.newKeyInfo(List.of(kif.newX509Data(List.of(certificate))));

		// The ds:Object elements appear in the output in this list order; sign marshals them into
		// doc, digests the three referenced parts, then computes the signature value.
		fac.newXMLSignature(signedInfo, keyInfo, List.of(manifestObject, xadesObject, propertiesObject),
				signatureId, null).sign(signContext);

		// Serialises the document element, which is the ds:Signature, without an XML declaration.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Creates a namespaced element in the parent's document, sets text only when it is non-null so
	 * container elements stay empty, appends the element as the parent's last child and returns it
	 * for further nesting.
	 */
	private static Element child(Element parent, String ns, String name, String text) {
		Element element = parent.getOwnerDocument().createElementNS(ns, name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}
}
