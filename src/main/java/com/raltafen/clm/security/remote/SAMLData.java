package com.raltafen.clm.security.remote;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.w3c.dom.Node;

/**
 * Assertion SAML du professionnel de santé, transmise sous forme de texte XML : un noeud DOM ne
 * traverse pas la sérialisation Java.
 */
@Data
@NoArgsConstructor
public class SAMLData implements Serializable {

	private static final long serialVersionUID = 6143120385519736113L;

	/**
	 * Each call to getAssertionPS parses this text again, so edits made to a returned node are not
	 * kept here.
	 */
	private String assertion;

	public SAMLData(String assertion) {
		this.assertion = assertion;
	}

	/**
	 * @return l'assertion sous forme de noeud DOM
	 */
	public Node getAssertionPS() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the SAML prefixes bound in the returned element.
		factory.setNamespaceAware(true);
		// Any DOCTYPE in the text makes parsing throw, so entity declarations are never expanded.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// A null assertion throws NullPointerException here.
		return factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(assertion.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}
}
