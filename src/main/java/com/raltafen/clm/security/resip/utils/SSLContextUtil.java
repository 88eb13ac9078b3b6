package com.raltafen.clm.security.resip.utils;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.util.tls.CPSTLSManager;
import com.raltafen.clm.security.CLMSecurityRuntimeException;

import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509ExtendedKeyManager;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

/**
 * Cette classe produit un contexte de sécurité SSL dont la clé privée et la chaîne de certificats d'authentification
 * sont fournies par cryptolib.
 *
 */

@Log4j2
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SSLContextUtil {

	private static final String SSL_TRUSTSTORE = "truststoreJFSE.jks";

	private static final String CHANGEIT = "changeit";

	/**
	 * Built once per JVM. The synchronized getter stops two threads from building it at the same
	 * time.
	 */
	private static SSLContext sslContext;

	/**
	 * Retourne le contexte SSL, créé au premier appel.
	 *
	 * @return le contexte SSL
	 * @throws NoSuchAlgorithmException le protocole TLS n'est pas disponible
	 */

	public static synchronized SSLContext getSSLContext() throws NoSuchAlgorithmException {

		if (sslContext == null) {
			// The trust store is set up in CPSTLSManager before the context is initialised from
			// it.
			CPSTLSManager.INSTANCE.init(SSL_TRUSTSTORE, CHANGEIT);
			SSLContext context = SSLContext.getInstance("TLS");
			// Client-side key manager only. It always offers the alias "authentification" and
			// fetches the key and chain from cryptolib when the handshake asks for them, not when
			// the context is built.
			CPSTLSManager.INSTANCE.initSSLContext(context,
					new X509ExtendedKeyManager() {
						/*
						 * (non-Javadoc)
						 *
						 * @see
						 * javax.net.ssl.X509ExtendedKeyManager#chooseClientAlias
						 * (java.lang.String[], java.security.Principal[],
						 * java.net.Socket)
						 */
						@Override
						public String chooseClientAlias(String[] keyType,
								Principal[] issuers, Socket socket) {

							return "authentification";
						}

						/*
						 * (non-Javadoc)
						 *
						 * @see
						 * javax.net.ssl.X509ExtendedKeyManager#chooseServerAlias
						 * (java.lang.String, java.security.Principal[],
						 * java.net.Socket)
						 */
						@Override
						public String chooseServerAlias(String keyType,
								Principal[] issuers, Socket socket) {
							// This context never acts as a server: null alias here and an empty
							// alias list below.
							return null;
						}

						/*
						 * (non-Javadoc)
						 *
						 * @see
						 * javax.net.ssl.X509ExtendedKeyManager#getCertificateChain
						 * (java.lang.String)
						 */
						@Override
						public X509Certificate[] getCertificateChain(String alias) {
							log.debug("getCertificateChain ");

							try {
								return CryptoLibWrapper.getAuthenticationCertificationChain();
							} catch (CryptoLibException e) {
								// A cryptolib failure surfaces as an unchecked exception during
								// the handshake.
								throw new CLMSecurityRuntimeException(e);
							}

						}

						/*
						 * (non-Javadoc)
						 *
						 * @see
						 * javax.net.ssl.X509ExtendedKeyManager#getClientAliases
						 * (java.lang.String, java.security.Principal[])
						 */
						@Override
						public String[] getClientAliases(String keyType,
								Principal[] issuers) {
							return new String[] { "authentification" };
						}

						/*
						 * (non-Javadoc)
						 *
						 * @see
						 * javax.net.ssl.X509ExtendedKeyManager#getPrivateKey
						 * (java.lang.String)
						 */
						@Override
						public PrivateKey getPrivateKey(String alias) {
							try {
								log.debug("getPrivateKey {}", alias);
								return CryptoLibWrapper.getAuthenticationPrivateKey();
							} catch (CryptoLibException e) {
								throw new CLMSecurityRuntimeException(e);
							}
						}

						/*
						 * (non-Javadoc)
						 *
						 * @see
						 * javax.net.ssl.X509ExtendedKeyManager#getServerAliases
						 * (java.lang.String, java.security.Principal[])
						 */
						@Override
						public String[] getServerAliases(String keyType,
								Principal[] issuers) {
							return new String[0];
						}

					});
			// Assigned only after initialisation returns, so a failure leaves it null and the next
			// call tries again.
			sslContext = context;
		}
		return sslContext;
	}

}
