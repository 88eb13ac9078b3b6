/*
 * Runs one PAOS authentication round over HTTPS. After checking the card, it posts the request XML
 * to the authentication URL and takes the whole response body as the assertion, then posts that
 * assertion to the consumer URL and expects a 302. A first reply holding the whitelabel error page
 * is retried once. Both connections are built the same way, with proxy, wrapped SSL socket
 * factory, session cookie, timeouts and PAOS headers.
 */
package com.raltafen.clm.security.resip.manager;

import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.UnsignedCardException;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.CLMSecurityRuntimeException;
import com.raltafen.clm.security.remote.PAOSData;
import com.raltafen.clm.security.resip.utils.SSLContextUtil;
import com.raltafen.clm.security.tls.MssSSLSocketFactory;
import com.raltafen.clm.security.utils.ProxyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class PaosManager {

    /**
     * Error codes: 001 marks unexpected failures and a null assertion, 002 a non-200 answer from
     * the authentication server, and 003 a consumer answer other than 302 or a repeated whitelabel
     * page.
     */
    public static final String SEC_DAEMON_PAOS_001 = "SEC_DAEMON_PAOS_001";
    public static final String SEC_DAEMON_PAOS_002 = "SEC_DAEMON_PAOS_002";
    public static final String SEC_DAEMON_PAOS_003 = "SEC_DAEMON_PAOS_003";
    /**
     * Matched with contains, so this prefix anywhere in the body counts as the error page.
     */
    public static final String WHITELABEL_ERROR_PAGE = "<html><body><h1>Whitelabel Error Page";
    private final CookieManager cookieManager;

    /**
     * CookieHandler.setDefault is global to the JVM, so building a PaosManager replaces any
     * default handler installed earlier for all HTTP connections in the process.
     */
    public PaosManager() {
        log.debug("init cookieManager");
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * The card is checked before any network call, so a card failure stops the flow with no
     * request sent; the authentication server is then called first and the consumer second.
     * UnsignedCardException and the security exceptions pass through with their own codes, and any
     * other exception becomes 001.
     */
    public void paos(final PAOSData data) throws CLMSecurityException, UnsignedCardException {
        try {
            debugPAOSData(data, "Start authentication");
            ProxyManager.toggleHttpsProxy() ;
            CryptoLibWrapper.checkCard();
            // With no default handler, connections neither store nor send cookies automatically;
            // the session cookie goes out only through the Cookie header set in
            // prepareHttpsConnection.
            CookieHandler.setDefault(null); // desactivate the cookie manager
            log.debug("Send authnrequest to authentication service");
            final String assertion = getAssertionFromAuthenticationServer(data);
            final int code = sendAssertionToConsumer(data, assertion);
            // the consumer answers with a redirect (302) on success
            if (code != HttpURLConnection.HTTP_MOVED_TEMP) {
                log.warn("Error sending assertion : {}", code);
                throw new CLMSecurityException(SEC_DAEMON_PAOS_003, code);
            }

            // This is reached only after a 302. The store still belongs to the manager even though
            // the manager is no longer the default handler.
            cookieManager.getCookieStore().removeAll();

        } catch (UnsignedCardException | CLMSecurityException | CLMSecurityRuntimeException e) {
            throw e;
        } catch (final Exception e) {
            log.error(e.getMessage(), e);
            throw new CLMSecurityException(SEC_DAEMON_PAOS_001, e, e.getMessage());
        }
    }

    /**
     * The session id is never logged: it shows as **** when present and null when absent. The
     * isDebugEnabled guard skips every getter call when debug is off.
     */
    private static void debugPAOSData(final PAOSData data, final String context) {
        if (log.isDebugEnabled()) {
            log.debug("Debug PAOSData : {}", context);
            log.debug("AssertionConsumerServiceURL : {}", data.getAssertionConsumerServiceURL());
            log.debug("AuthenticationUrl : {}", data.getAuthenticationUrl());
            log.debug("AuthnRequest : {}", data.getAuthnRequest());
            log.debug("Jessionid : {}", data.getJessionid() != null ? "****" : null);
        }
    }

    /**
     * For example, if the first reply is the error page, sendAssertion runs again. A null second
     * reply then gives 001 Null Assertion, the error page again gives 003 with the page body, and
     * anything else is returned.
     */
    private String getAssertionFromAuthenticationServer(final PAOSData data) throws CLMSecurityException {
        String assertion = sendAssertion(data);
        if ((assertion != null) && assertion.contains(WHITELABEL_ERROR_PAGE)) {
            log.debug("Received WhiteLabelError page. Sending again.");
            assertion = sendAssertion(data);
        }
        log.debug("Received assertion : {}", assertion);
        if (assertion == null) {

            throw new CLMSecurityException(SEC_DAEMON_PAOS_001, "Null Assertion");

        }
        if (assertion.contains(WHITELABEL_ERROR_PAGE)) {
            log.debug("Received WhiteLabelError page again.");
            throw new CLMSecurityException(SEC_DAEMON_PAOS_003, assertion);
        }
        return assertion;
    }

    /**
     * Security exceptions propagate unchanged; any other exception is swallowed and null is
     * returned, which the caller reports as 001.
     */
    private String sendAssertion(final PAOSData data) throws CLMSecurityException {
        String assertion = null;
        try {
            assertion = sendAuthenticationRequestToAuthenticationServer(data);

        } catch (CLMSecurityRuntimeException | CLMSecurityException e) {
            throw e;
        } catch (final Exception ignored) {
        }
        return assertion;
    }

    private String sendAuthenticationRequestToAuthenticationServer(final PAOSData data) throws CLMSecurityException {
        debugPAOSData(data, "sendAuthenticationRequestToAuthenticationServer");
        String assertion;
        try {
            final HttpsURLConnection connection = prepareHttpsConnection(data.getAuthenticationUrl(), data);
            connection.setRequestProperty("Accept", "text/xml, application/vnd.paos+xml");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(data.getAuthnRequest().getBytes(StandardCharsets.UTF_8));
            }
            log.debug("Connecting using : {}", connection.getCipherSuite());
            int responseCode = connection.getResponseCode();
            log.debug("response code : {}", responseCode);

            // Anything but 200 ends the call before the body is read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("Error asking assertion : {}", responseCode);
                throw new CLMSecurityException(SEC_DAEMON_PAOS_002, responseCode);
            }
            try (InputStream inputStream = connection.getInputStream(); Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8)) {
                // The \\A delimiter matches only at the start of input, so next() returns the
                // entire body as one token. An empty body makes next() throw
                // NoSuchElementException, which the catch below wraps as 001.
                assertion = scanner.useDelimiter("\\A").next();
            }
        } catch (final Exception e) {
            // Only CLMSecurityRuntimeException is rethrown as is; every other exception is logged
            // and wrapped under 001 with the original as its cause.
            if (e instanceof CLMSecurityRuntimeException) {
                throw (CLMSecurityRuntimeException) e;
            }

            log.warn("sendAuthenticationRequestToAuthenticationServer failed : {}", e.getMessage());
            throw  new CLMSecurityException(SEC_DAEMON_PAOS_001, e, e.getMessage());
        }
        return assertion;
    }


    private int sendAssertionToConsumer(final PAOSData data, final String assertion) throws CLMSecurityException {
        debugPAOSData(data, "sendAssertionToConsumer");
        try {
            final HttpsURLConnection connection = prepareHttpsConnection(data.getAssertionConsumerServiceURL(), data);

            connection.setRequestProperty("Accept", "application/vnd.paos+xml");
            connection.setRequestProperty("Content-Type", "application/vnd.paos+xml");
            // Redirects must not be followed, because paos needs the raw 302 status, and following
            // it would return the target's status instead.
            connection.setInstanceFollowRedirects(false);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(assertion.getBytes(StandardCharsets.UTF_8));
            }
            log.debug("Connecting using : {}", connection.getCipherSuite());
            try {
                return connection.getResponseCode();
            } finally {
                // Releases the connection after the status is read, whether or not getResponseCode
                // throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            if (e instanceof CLMSecurityRuntimeException){
                throw (CLMSecurityRuntimeException) e;

            }
            log.warn("sendAssertionToConsumer failed : {}", e.getMessage());
            throw new CLMSecurityException(SEC_DAEMON_PAOS_001, e, e.getMessage());
        }
    }

    /**
     * Builds the connection without connecting it; it opens when the caller first asks for its
     * output stream.
     */
    private HttpsURLConnection prepareHttpsConnection(final String url, final PAOSData data)
            throws IOException, NoSuchAlgorithmException, URISyntaxException {
        final HttpsURLConnection connection = (HttpsURLConnection) new URI(url).toURL().openConnection(ProxyManager.getHttpsProxy());
        final SSLSocketFactory delegate = SSLContextUtil.getSSLContext().getSocketFactory();
        SSLSocketFactory mss = new MssSSLSocketFactory(delegate);

        connection.setSSLSocketFactory(mss);
        connection.setRequestProperty("Cookie", data.getJessionid());
        // Enabling output lets callers write a body, and HttpURLConnection then sends the request
        // as POST.
        connection.setDoOutput(true);
        // Timeouts are in milliseconds: one second to connect and ten seconds to read.
        connection.setConnectTimeout(1000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("PAOS", "ver='urn:liberty:paos:2003-08';'urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp'");
        connection.setRequestProperty("CPSIDNAT", data.getUserId());
        return connection;
    }
}
