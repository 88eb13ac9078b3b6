/*
 * Connects to an HTTPS server with the caller's SSLContext and returns the certificate chain the
 * server presented. It goes first through the configured HTTPS proxy and then, if that fails,
 * directly.
 */
package com.raltafen.clm.security.certificate;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.utils.ProxyManager;

import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class CertificateDownloader {

    private static final String SEC_CERT_001 = "SEC_CERT_001";

    private CertificateDownloader() {
        // hide utility classes
    }

    private static final int CONNECT_TIME_OUT = 1_000;
    private static final int READ_TIME_OUT = 5_000;

    public static List<Certificate> getCertificatesFromServer(String logonUri, SSLContext sslContext) throws CLMSecurityException {
        log.debug("Get certificates for url : {}", logonUri);
        Proxy proxy = ProxyManager.getHttpsProxy();

        try {
            // Any failure through the proxy, including a failed handshake, is only logged; the
            // direct attempt's exception is the one the caller sees.
            return getCertificatesFromServer(logonUri, sslContext, proxy);
        } catch (CLMSecurityException e) {
            log.info("Failed to get certificates with proxy {}, trying without proxy", proxy);
        }
        return getCertificatesFromServer(logonUri, sslContext, Proxy.NO_PROXY);
    }

    private static List<Certificate> getCertificatesFromServer(String logonUri, SSLContext sslContext, Proxy proxy) throws CLMSecurityException {
        try {
            URL logonUrl = new URI(logonUri).toURL();
            // logonUri must be an HTTPS URI because the connection is cast to HttpsURLConnection;
            // the context's socket factory decides which server certificates the handshake
            // accepts.
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) logonUrl.openConnection(proxy);
            httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            httpsUrlConnection.setConnectTimeout(CONNECT_TIME_OUT);
            httpsUrlConnection.setReadTimeout(READ_TIME_OUT);
            // The connect timeout is 1 s and the read timeout 5 s; a handshake rejected by the
            // context surfaces as an IOException and is reported as SEC_CERT_001.
            httpsUrlConnection.connect();
            try {
                return Arrays.asList(httpsUrlConnection.getServerCertificates());
            } finally {
                httpsUrlConnection.disconnect();
            }
        } catch (IOException| URISyntaxException e) {
            throw new CLMSecurityException(SEC_CERT_001, "Unauthorized Access - No Certificate from server");

        }
    }
}
