/*
 * Drives the CPS smart card for the daemon: it reads the card and keystore, signs handshake bytes,
 * builds XAdES signatures and SAML assertions, and runs a PAOS login over client-certificate
 * HTTPS. The card, keystore info and cached SSLContext are instance fields shared across calls,
 * and most card operations are synchronized on the instance. In paos the AuthnRequest goes to the
 * authentication URL and the returned assertion is posted to the consumer URL, both through
 * prepareHttpsConnection, which takes its socket factory from getSSLContext. The constructor
 * installs a process-wide cookie manager, and paos empties it after a successful exchange.
 */
package com.raltafen.clm.security.resip;

import com.raltafen.clm.cryptolib.CertificateType;
import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.OSHandler;
import com.raltafen.clm.cryptolib.UnsignedCardException;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.cryptolib.model.CheckResult;
import com.raltafen.clm.cryptolib.util.CPSKeyStoreInfoReader;
import com.raltafen.clm.cryptolib.util.tls.CPSTLSManager;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.remote.HandshakeData;
import com.raltafen.clm.security.remote.PAOSData;
import com.raltafen.clm.security.remote.SAMLData;
import com.raltafen.clm.security.remote.XadesData;
import com.raltafen.clm.security.resip.utils.ResipSerializer;
import com.raltafen.clm.security.xades.XadesSignatureBuilder;
import com.raltafen.clm.tools.assertion.SAMLAssertionFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import org.apache.log4j.Logger;

public class CPSFrontEnd {

	private static final Logger LOGGER = Logger.getLogger(CPSFrontEnd.class);

	/**
	 * Filled by readCardAndKeystore and paos; stays null until one of them succeeds.
	 */
	private CPSKeyStoreInfo keyStoreInfo;
	/**
	 * Cached per protocol by getSSLContext; set back to null when a card read fails so the next
	 * HTTPS call rebuilds it.
	 */
	private SSLContext sslContext;
	/**
	 * Registered as the JVM-wide default in the constructor, so every HttpURLConnection in the
	 * process stores cookies here.
	 */
	private CookieManager cookieManager;
	private CPSCard cpsCard;

	/**
	 * Constructeur.
	 * 
	 * Configure la journalisation, le gestionnaire de cookies et reinitialise
	 * la saisie du code PIN.
	 */
	public CPSFrontEnd() {

		ConsoleHandler loggingHandler = new ConsoleHandler();
		loggingHandler.setLevel(Level.INFO);
		loggingHandler.setFormatter(new SimpleFormatter());

		java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
		rootLogger.addHandler(loggingHandler);
		rootLogger.setLevel(Level.INFO);

		java.util.logging.Logger httpLogger = java.util.logging.Logger
				.getLogger("sun.net.www.protocol.http.HttpURLConnection");
		httpLogger.setLevel(Level.ALL);

		// CookieHandler.setDefault affects the whole JVM, not just this instance; a second
		// instance replaces the handler registered by the first.
		cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
		// Clears any earlier PIN prompt state in CryptoLibWrapper before the card is used by this
		// instance.
		CryptoLibWrapper.resetPinDialog();
		LOGGER.debug("Init cps done");
	}

	/**
	 * Lecture de la carte CPS et du keystore associe.
	 * 
	 * @throws CLMSecurityException
	 * @throws UnsignedCardException
	 */
	public synchronized void readCardAndKeystore() throws CLMSecurityException, UnsignedCardException {
		LOGGER.debug("Lecture carte");
		try {
			// Card and keystore are read together so that createAssertion finds both fields from
			// the same read.
			cpsCard = CryptoLibWrapper.readCard();
			keyStoreInfo = CPSKeyStoreInfoReader.read();
			ResipSerializer.serialize(keyStoreInfo);
		} catch (UnsignedCardException e) {
			// UnsignedCardException passes through unchanged so callers can tell it apart from the
			// wrapped SEC_DAEMON_CPS_001 error.
			throw e;
		} catch (CryptoLibException e) {
			LOGGER.debug(e.getMessage(), e);
			// On a failed read the card and TLS context are cleared, so stale card state is not
			// reused and getSSLContext builds a new context next time.
			cpsCard = null;
			sslContext = null;
			throw new CLMSecurityException("SEC_DAEMON_CPS_001", e, e.getMessage());
		}
	}

	public static void main(String[] args) throws CLMSecurityException, CryptoLibException {
		CryptoLibWrapper.getPin();
		// Each call builds a new instance, so each runs the constructor and re-reads card and
		// keystore inside createAssertion.
		new CPSFrontEnd().createAssertion(null);
		new CPSFrontEnd().createAssertion(null);

	}

	/**
	 * Signature des donnees du handshake.
	 * 
	 * @param handshakeData
	 * @return la signature
	 * @throws CLMSecurityException
	 * @throws UnsignedCardException
	 */
	public synchronized byte[] signHandshake(HandshakeData handshakeData) throws CLMSecurityException, UnsignedCardException {
		try {
			LOGGER.debug("handshaking...");
			// Signs the raw handshake bytes with NONEwithRSA through the crypto library; any
			// failure other than an unsigned card becomes SEC_DAEMON_SIG_001.
			return CryptoLibWrapper.signNoneWithRSA(handshakeData.getBytes());
		} catch (UnsignedCardException e) {
			throw e;
		} catch (Exception e) {
			throw new CLMSecurityException("SEC_DAEMON_SIG_001", e, e.getMessage());
		}
	}

	public synchronized byte[] signHandshakeWithAlgorithm(HandshakeData handshakeData, String signAlgorithm, SecureRandom sr)
			throws CLMSecurityException, UnsignedCardException {
		try {
			LOGGER.debug("handshaking with algorithm : " + signAlgorithm);
			// Unlike signHandshake, the caller picks the algorithm and random source, and the
			// authentication certificate's key is used.
			return CryptoLibWrapper.sign(handshakeData.getBytes(), signAlgorithm, CertificateType.AUTHENTICATION, sr);
		} catch (UnsignedCardException e) {
			throw e;
		} catch (Exception e) {
			throw new CLMSecurityException("SEC_DAEMON_SIG_001", e, e.getMessage());
		}
	}

	public synchronized String signXades(XadesData xadesData) throws CLMSecurityException, UnsignedCardException {
		try {
			LOGGER.debug("signXades...");
			// Reads a fresh keystore into a local variable; the keyStoreInfo field is left
			// unchanged.
			CPSKeyStoreInfo keyStoreInfo = CPSKeyStoreInfoReader.read();
			PrivateKey signatureKey = keyStoreInfo.getSignaturePrivateKey();
			X509Certificate certificate = keyStoreInfo.getSignatureCertificate();

			return XadesSignatureBuilder.signXades(xadesData.getSignatureTime(), signatureKey, certificate,
					xadesData.getSignatureId(), xadesData.getSubmissionSetId(), xadesData.getReferences());

		} catch (UnsignedCardException e) {
			throw e;
		} catch (Exception e) {
			throw new CLMSecurityException("SEC_DAEMON_XAD_001", e, e.getMessage());
		}
	}

	public synchronized SAMLData createAssertion(String parameters) throws CLMSecurityException, UnsignedCardException {
		try {
			LOGGER.debug("create saml "+ parameters);
			// Refreshes cpsCard and keyStoreInfo first; the three lines below depend on both
			// fields being set by this call.
			readCardAndKeystore();
			X509Certificate signatureCertificate = keyStoreInfo.getSignatureCertificate();
			String cpsId = cpsCard.getInfosPS().getIdNatPS();
			PrivateKey signaturePrivateKey = keyStoreInfo.getSignaturePrivateKey();

			Map<String, String> attributes = null;
			if (parameters != null) {
				attributes = new HashMap<String, String>();
				// Parameters are "key=value" pairs separated by ";", for example "a=1;b=x=y" gives
				// a to 1 and b to "x=y" because the split is limited to two parts; a repeated key
				// keeps its last value.
				String[] elements = parameters.split(";");
				for (String keyValue : elements) {
					String key = keyValue.split("=", 2)[0];
					// A pair with no "=" (including an empty parameters string) has no index 1, so
					// the resulting exception is wrapped as SEC_DAEMON_ASS_001.
					String value = keyValue.split("=", 2)[1];
					attributes.put(key, value);
				}
			}
			// When parameters is null, attributes stays null and is passed to the factory as is.
			return new SAMLAssertionFactory().createAssertionPS(signatureCertificate, signaturePrivateKey, cpsId, attributes);
		} catch (UnsignedCardException e) {
			throw e;
		} catch (Exception e) {
			throw new CLMSecurityException("SEC_DAEMON_ASS_001", e, e.getMessage());
		}
	}

	/**
	 * Verification de la carte
	 * 
	 * @return {@link CheckResult} la verification effectuee.
	 * @throws CLMSecurityException
	 */
	public synchronized CheckResult checkCard() throws CLMSecurityException {
		try {
			LOGGER.debug("V\u00e9rification carte");
			return CryptoLibWrapper.checkCard();
		} catch (CryptoLibException e) {
			throw new CLMSecurityException("SEC_DAEMON_CHK_001",e, e.getMessage());
		}
	}

	/**
	 * Retourne les informations du keystore de la carte CPS.
	 */
	public CPSKeyStoreInfo getKeyStoreInfo() {
		return keyStoreInfo;
	}

	public static boolean isCryptoInstalled() {
		// Only checks that the OS-specific crypto library file exists on disk; it does not load
		// it.
		File crypto = new File(OSHandler.INSTANCE.getOS().getCryptoLib());
		return crypto.exists();
	}

	/*
	 * Reuse the http proxy for https when only an http proxy is set
	 */
	private void toggleHttpsProxy() {
		String httpProxyHost = System.getProperty("http.proxyHost");
		String httpProxyPort = System.getProperty("http.proxyPort");
		String httpsProxyHost = System.getProperty("https.proxyHost");

		// An explicit https proxy is never overwritten; the http port is copied only when it is
		// also set.
		if (httpsProxyHost == null && httpProxyHost != null) {
			System.setProperty("https.proxyHost", httpProxyHost);
			if (httpProxyPort != null) {
				System.setProperty("https.proxyPort", httpProxyPort);
			}
		}

		LOGGER.debug(String.format("httpProxyHost %s : httpProxyPort %s", httpProxyHost, httpProxyPort));
		LOGGER.debug(String.format("httpsProxyHost %s : httpsProxyPort %s", httpsProxyHost, httpProxyPort));

	}

	public void paos(PAOSData paosData) throws CLMSecurityException, UnsignedCardException {
		try {
			LOGGER.debug("Perform PAOS authentication");
			debugPAOSData(paosData, "Start authentication");
			toggleHttpsProxy();

			// The card is checked and the keystore re-read before any network call, so a card
			// problem fails before contacting the server.
			checkCard();
			keyStoreInfo = CPSKeyStoreInfoReader.read();

			LOGGER.debug("Send authnrequest to authentication service");
			String assertion = null;
			// Starts with the generic TLS protocol; any failure of the first request triggers one
			// retry with TLSv1.2, and that second failure propagates as its CLMSecurityException.
			String activeTLS = TLS;

			try {
				assertion = sendAuthenticationRequestToAuthenticationServer(paosData, activeTLS);
			} catch (Exception ex) {
				activeTLS = TLS_V1_2;
				assertion = sendAuthenticationRequestToAuthenticationServer(paosData, activeTLS);
			}
			// parfois une whiteError page est remontee... passer une deuxieme fois
			if (assertion != null && assertion.contains("<html><body><h1>Whitelabel Error Page")) {
				// When the server answers with an HTML error page instead of an assertion, the
				// request is sent once more with the protocol that worked.
				LOGGER.debug("Received WhiteLabelError page. Sending again.");
				assertion = sendAuthenticationRequestToAuthenticationServer(paosData, activeTLS);
			}
			LOGGER.debug("Received assertion : " + assertion + "with protocol " + activeTLS);
			if(assertion == null){
				// Reached when the request returned no assertion; failures inside
				// sendAuthenticationRequestToAuthenticationServer throw instead of returning.
				throw new CLMSecurityException("SEC_DAEMON_PAOS_001","Null Assertion");
			}
			int status = sendAssertionToConsumer(paosData, assertion, activeTLS);
			// The consumer must answer 302; sendAssertionToConsumer disables redirect following so
			// that status reaches this check.
			if (status != HttpURLConnection.HTTP_MOVED_TEMP) {
				LOGGER.error("Error sending assertion : " + status);
				throw new CLMSecurityException("SEC_DAEMON_PAOS_003", status);
			}
			// Cookies are cleared only after a successful exchange; on any exception they remain
			// in the shared store.
			cookieManager.getCookieStore().removeAll();
		} catch (UnsignedCardException e) {
			throw e;
		} catch (CLMSecurityException e) {
			// CLMSecurityException is rethrown as is so its specific code survives the generic
			// catch below.
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new CLMSecurityException("SEC_DAEMON_PAOS_001", e, e.getMessage());
		}
	}

	private void debugPAOSData(PAOSData paosData, String message) {
		LOGGER.debug("Debug PAOSData : " + message);
		LOGGER.debug("AssertionConsumerServiceURL : " + paosData.getAssertionConsumerServiceURL());
		LOGGER.debug("AuthenticationUrl : " + paosData.getAuthenticationUrl());
		LOGGER.debug("AuthnRequest : " + paosData.getAuthnRequest());
		// the session cookie is not written to the log
		LOGGER.debug("Jessionid : " + (paosData.getJessionid() != null ? "****" : null));
		LOGGER.debug("UserId : " + paosData.getUserId());

	}

	private String sendAuthenticationRequestToAuthenticationServer(PAOSData paosData, String protocol)
			throws IOException, CryptoLibException, NoSuchAlgorithmException, CLMSecurityException {
		debugPAOSData(paosData, "sendAuthenticationRequestToAuthenticationServer");
		LOGGER.debug("sendAuthenticationRequestToAuthenticationServer using protocol : " + protocol);
		try {
			HttpsURLConnection connection = prepareHttpsConnection(paosData.getAuthenticationUrl(), paosData, protocol);
			// The Accept header lists the PAOS media type along with plain XML for the ECP
			// exchange.
			connection.setRequestProperty("Accept", "text/xml, application/vnd.paos+xml");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

			try (OutputStream os = connection.getOutputStream()) {
				os.write(paosData.getAuthnRequest().getBytes("UTF-8"));
			}
			int status = connection.getResponseCode();
			LOGGER.debug("response code : " + status);
			// Any status other than 200 is an error here, including redirects.
			if (status != HttpURLConnection.HTTP_OK) {
				LOGGER.error("Error asking assertion : " + status);
				throw new CLMSecurityException("SEC_DAEMON_PAOS_002", status);
			}
			try (InputStream responseIS = connection.getInputStream(); Scanner scanner = new Scanner(responseIS, "UTF-8")) {
				// The "\A" delimiter makes the Scanner return the whole body as one token; an
				// empty body throws and is wrapped as SEC_DAEMON_PAOS_001.
				return scanner.useDelimiter("\\A").next();
			}
		} catch (Exception ex) {
			LOGGER.debug("sendAuthenticationRequestToAuthenticationServer failed with protocol : " + protocol);
			LOGGER.error(ex.getMessage(), ex);
			// Every failure, including the status error above, is rewrapped with code
			// SEC_DAEMON_PAOS_001, which paos relies on to trigger its TLSv1.2 retry.
			throw new CLMSecurityException("SEC_DAEMON_PAOS_001", ex, ex.getMessage());
		}
	}

	private int sendAssertionToConsumer(PAOSData paosData, String assertion, String protocol) throws CLMSecurityException {
		debugPAOSData(paosData, "sendAssertionToConsumer");
		LOGGER.debug("sendAssertionToConsumer using protocol : " + protocol);
		try {
			HttpsURLConnection connection = prepareHttpsConnection(paosData.getAssertionConsumerServiceURL(), paosData,
					protocol);
	
			connection.setRequestProperty("Accept", "application/vnd.paos+xml");
			connection.setRequestProperty("Content-Type", "application/vnd.paos+xml");
			// Redirects are not followed so the 302 from the consumer can be read and checked by
			// paos.
			connection.setInstanceFollowRedirects(false);

			try (OutputStream os = connection.getOutputStream()) {
				os.write(assertion.getBytes("UTF-8"));
			}
			try {
				return connection.getResponseCode();
			} finally {
				// The connection is disconnected even when reading the status fails.
				connection.disconnect();
			}
		} catch (Exception e) {
			LOGGER.debug("sendAssertionToConsumer failed with protocol : " + protocol);
			LOGGER.error(e.getMessage(), e);
			throw new CLMSecurityException("SEC_DAEMON_PAOS_001", e, e.getMessage());
		}
	}

	private HttpsURLConnection prepareHttpsConnection(String url, PAOSData paosData, String protocol) throws IOException,
			CryptoLibException, NoSuchAlgorithmException {
		// The cast assumes an https URL; an http URL yields a ClassCastException, which the
		// callers wrap as SEC_DAEMON_PAOS_001.
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		// Each connection gets the card-backed socket factory for the requested protocol instead
		// of the JVM default.
		SSLSocketFactory factory = getSSLContext(protocol).getSocketFactory();
		connection.setSSLSocketFactory(factory);
		// The session cookie from PAOSData is sent as the raw Cookie header, alongside the JVM
		// cookie manager.
		connection.setRequestProperty("Cookie", paosData.getJessionid());
		connection.setDoOutput(true);
		connection.setRequestProperty("PAOS",
				"ver='urn:liberty:paos:2003-08';'urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp'");
		// The user identifier from PAOSData travels in a CPSIDNAT header on both the
		// authentication and consumer requests.
		connection.setRequestProperty("CPSIDNAT", paosData.getUserId());

		return connection;
	}

	private SSLContext getSSLContext(String protocol) throws NoSuchAlgorithmException, CryptoLibException {
		// The context is rebuilt only when none exists or the protocol differs, compared
		// case-insensitively, so the TLS to TLSv1.2 fallback creates a new one.
		if (sslContext == null || !sslContext.getProtocol().equalsIgnoreCase(protocol)) {
			LOGGER.debug("create ssl context for protocol : " + protocol);
			final Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("javax.net.ssl.trustStore", SSL_TRUSTSTORE);
			parameters.put("javax.net.ssl.trustStorePassword", TRUSTSTORE_PASSWORD);
			// The trust store settings are passed to CPSTLSManager before the new context is
			// initialised.
			CPSTLSManager.INSTANCE.init(parameters);
			sslContext = SSLContext.getInstance(protocol);
			CPSTLSManager.INSTANCE.initSSLContext(sslContext, new X509ExtendedKeyManager() {
				@Override
				public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
					// Client authentication always uses the alias "authentification", whatever key
					// types or issuers the server asks for.
					return "authentification";
				}

				@Override
				public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
					return null;
				}

				@Override
				public X509Certificate[] getCertificateChain(String alias) {
					LOGGER.debug("getCertificateChain ");
					try {
						// The chain and key are fetched from the card only when the TLS handshake
						// asks for them.
						return CryptoLibWrapper.getAuthenticationCertificationChain();
					} catch (CryptoLibException e) {
						// Key manager methods cannot throw checked exceptions, so crypto library
						// errors are wrapped unchecked.
						throw new RuntimeException(e);
					}

				}

				@Override
				public String[] getClientAliases(String keyType, Principal[] issuers) {
					return new String[] { "authentification" };
				}

				@Override
				public PrivateKey getPrivateKey(String alias) {
					try {
						LOGGER.debug("getPrivateKey " + alias);
						return CryptoLibWrapper.getAuthentificationPrivateKey();
					} catch (CryptoLibException e) {
						throw new RuntimeException(e);
					}
				}

				@Override
				public String[] getServerAliases(String keyType, Principal[] issuers) {
					// No server aliases are offered because this key manager is only used on the
					// client side.
					return null;
				}
			});
		}

		return sslContext;

	}

	public CPSCard getCpsCard() {
		return cpsCard;
	}

	public Boolean isSigned() {
		return CryptoLibWrapper.isSigned();
	}

	/**
	 * First protocol tried by paos; TLS_V1_2 is the fallback.
	 */
	private static final String TLS = "TLS";
	private static final String TLS_V1_2 = "TLSv1.2";

	private static final String SSL_TRUSTSTORE = "truststoreJFSE.jks";
	private static final String TRUSTSTORE_PASSWORD = "changeit";
	

}
