/*
 * Holds one trust store shared by both methods: init replaces it, and a null name or a failed load
 * leaves it null, so a later initSSLContext falls back to the default trust managers.
 */
package com.raltafen.clm.cryptolib.util.tls;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

/* Stand-in for the cryptolib TLS manager: the card's key manager and a trust store (classpath resource, else
 * file path; JKS or PKCS#12; none named: the JDK's). Failures other than NoSuchAlgorithm: IllegalStateException. */
public enum CPSTLSManager {
	INSTANCE;

	private KeyStore trustStore;

	public void init(Map<String, String> parameters) {
		init(parameters.get("javax.net.ssl.trustStore"), parameters.get("javax.net.ssl.trustStorePassword"));
	}

	public synchronized void init(String truststore, String password) {
		trustStore = null;
		if (truststore == null) {
			return;
		}
		InputStream resource = getClass().getClassLoader().getResourceAsStream(truststore);
		try (InputStream in = resource != null ? resource : new FileInputStream(truststore)) {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(in, password == null ? null : password.toCharArray());
		} catch (IOException | GeneralSecurityException e) {
			trustStore = null;
			throw new IllegalStateException("Magasin de confiance illisible : " + truststore, e);
		}
	}

	public synchronized void initSSLContext(SSLContext context, X509ExtendedKeyManager keyManager)
			throws NoSuchAlgorithmException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		try {
			tmf.init(trustStore);
			context.init(new KeyManager[] { keyManager }, tmf.getTrustManagers(), null);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
