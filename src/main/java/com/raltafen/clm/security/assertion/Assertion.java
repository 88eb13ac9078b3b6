package com.raltafen.clm.security.assertion;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.remote.SAMLData;
import com.raltafen.clm.security.resip.AssertionResponse;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.ResipDaemonClient;
import com.raltafen.clm.security.resip.TSNAssertionResponse;
import com.raltafen.clm.security.resip.utils.ResipSerializer;
import com.raltafen.clm.tools.assertion.AssertionException;
import com.raltafen.clm.tools.assertion.TSNAssertionFactory;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * 
 * Classe utilitaire generant les assertions d'authentification SAML
 * 
 */
public class Assertion {
	
	private  static Logger logger = Logger.getLogger(Assertion.class);

	/**
	 * Obtains a SAML assertion from the daemon
	 * @param syncAppId identifier sent to the daemon
	 * @param cpsId not used
	 * @return base64 encoded string containing the SAML assertion
	 * @throws AssertionException
	 */
	public String createAssertionMDK(String syncAppId, String cpsId) throws AssertionException {
		// Any failure, including a daemon reply of an unexpected type, is logged and rethrown as
		// an AssertionException that carries only the original message.
		try {
			
			DaemonInput daemonInput = new DaemonInput();
			daemonInput.setFunction(DaemonInput.Function.ASSERTION);
			// The daemon receives a single "SyncAppId=<value>" argument; a null id is sent as
			// "SyncAppId=null".
			daemonInput.getArgs().add("SyncAppId=" + syncAppId);

			AssertionResponse response = (AssertionResponse) ResipDaemonClient.callDaemon(daemonInput);
			// samlData is itself a serialized string and has to be deserialized into SAMLData
			// before the assertion node can be read.
			SAMLData samlData = ResipSerializer.deserialize(response.getSamlData(), SAMLData.class);
			return assertionToString(samlData.getAssertionPS());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new AssertionException(e.getMessage());
		}
	}

	

	/**
	 * Creation d'un jeton WSSE sans connexion au daemon
	 * @return le jeton WSSE genere
	 * @throws AssertionException 
	 */
	public String createTSN() throws AssertionException {
		// No user id and no daemon, so the token is built locally by TSNAssertionFactory.
		return createTSN(null, false);
	}
	
	/**
	 * Creation d'un jeton WSSE, via le daemon ou localement
	 * @param preferDaemon force la connexion au daemon
	 * @return le jeton WSSE genere
	 * @throws AssertionException 
	 */
	public String createTSN(Boolean preferDaemon) throws AssertionException  {
		return createTSN(null,preferDaemon);
	}

	/**
	 * Creation d'un jeton WSSE, via le daemon ou localement
	 * @param grantedTo identifiant utilisateur transmis pour le jeton
	 * @param preferDaemon force la connexion au daemon
	 * @return le jeton WSSE genere
	 * @throws AssertionException 
	 */
	public String createTSN(String grantedTo, Boolean preferDaemon) throws AssertionException  {
		try {
			if (preferDaemon) {
				DaemonInput input = new DaemonInput();
				//	pour appel depuis la partie web : le tsn est genere par le daemon
				input.setFunction(DaemonInput.Function.TSN_ASSERTION);
				// With no user id, the daemon gets an empty argument list.
				if (grantedTo != null) {
					input.getArgs().add(grantedTo);
				}
				logger.debug("createTSN : callDaemon() - userId = " +grantedTo);
				TSNAssertionResponse reponse = (TSNAssertionResponse) ResipDaemonClient.callDaemon(input);
				// Only the daemon branch base64-encodes the returned assertion from its UTF-8
				// bytes; the local branch returns the factory result unchanged.
				return new String(Base64.encodeBase64(reponse.getAssertion().getBytes("UTF-8")), "UTF-8");
			} else {
				//	pour appel depuis la partie business : le tsn est genere par la classe TSNAssertionFactory
				TSNAssertionFactory assertionFactory = new TSNAssertionFactory();
				return assertionFactory.create(grantedTo);
			}
		} catch (CLMSecurityException e) {
			// Daemon and encoding failures are both reported under the same code TOOLS_ASS_004.
			throw new AssertionException("TOOLS_ASS_004",e,e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new AssertionException("TOOLS_ASS_004",e,e.getMessage());
		}
		
	}

	
	

	/**
	 * Serializes the node to XML without an XML declaration, then returns it base64-encoded.
	 */
	private static String assertionToString(Node node) throws TransformerFactoryConfigurationError,
			TransformerConfigurationException, TransformerException, UnsupportedEncodingException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		String output = writer.getBuffer().toString();
		logger.debug(output);
		
		// false turns off 76-character chunking, so the result is a single line.
		return new String(Base64.encodeBase64(output.getBytes("UTF-8"), false),"UTF-8");
	}


}
