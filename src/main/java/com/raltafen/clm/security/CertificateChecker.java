/*
 * Checks X.509 certificates against a JKS truststore and against revocation lists fetched over
 * LDAP. A server's certificate is taken from an HTTPS handshake, then checked for its validity
 * dates, then for a trusted issuer whose key verifies its signature, and then for revocation.
 * Revocation lists are found through the certificate's CRL distribution point extension, or a
 * fallback LDAP URL, and loaded by anonymous LDAP search. Each list must itself be signed by a
 * truststore certificate before it is used. Loaded lists are kept in an in-memory cache for one
 * day per certificate.
 */
package com.raltafen.clm.security;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.joda.time.DateTime;

public class CertificateChecker {

    private static final String DEFAULT_CRL = "ldap://annuaire.gip-cps.fr/OU=AC-CLASSE-4, O=GIP-CPS, C=FR";
    private static final Logger LOGGER = Logger.getLogger(CertificateChecker.class);
    /**
     * Truststore loaded once in the constructor; it supplies the issuer certificates for both
     * certificate and CRL signature checks.
     */
    private KeyStore keystore;
    /**
     * Per-instance cache, so each checker instance fetches its own CRLs and shares none with other
     * instances.
     */
    private CRLCache crlCache = new CRLCache();
    private String fallbackCrlUrl = DEFAULT_CRL;

    /**
     * The truststore path is tried first as a classpath resource and then as a file path, as
     * loadKs does.
     */
    public CertificateChecker(String truststore, String truststorePassword) {

        try {
            this.keystore = loadKs(truststore, truststorePassword);
        } catch (CLMSecurityException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CLMSecurityRuntimeException("SEC_CERT_001", "Truststore is not valid");
        }
    }

    /**
     * Check certificate revokation on GIP-CPS CRL given url.
     * 
     * @param sslContext
     *            the sslContext
     * @param serverUrl
     *            the server url
     * @throws CLMSecurityException
     *             if failed to check revokation
     */
    public void checkServerCertificate(SSLContext sslContext, String serverUrl) throws CLMSecurityException {
        // The connection is used only to obtain the peer certificates; no request body is read.
        try {
            URL destinationURL = new URL(serverUrl);

            HttpsURLConnection conn = (HttpsURLConnection) destinationURL.openConnection();
            // The caller's SSLContext decides which server certificates the handshake itself
            // accepts, before the checks below run.
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.connect();

            // getServerCertificates returns the peer chain with the server's own certificate
            // first, so index 0 is the certificate that gets checked.
            Certificate[] certs = conn.getServerCertificates();
            // The certificate array is kept after disconnect, so the checks below need no open
            // connection.
            conn.disconnect();
            Certificate cert = certs[0];
            LOGGER.debug("Checking revokation on cert : " + cert);
            // Dates are checked first, so an expired certificate is rejected without a truststore
            // scan or an LDAP fetch.
            checkValidity((X509Certificate) cert);
            // checkCertTrusted also runs the revocation check, so this single call covers both
            // trust and revocation.
            checkCertTrusted((X509Certificate) cert);
        } catch (MalformedURLException e) {
            throw new CLMSecurityException("SEC_CERT_001", e, e.getMessage());
        } catch (IOException e) {
            throw new CLMSecurityException("SEC_CERT_001", e, e.getMessage());
        } catch (CLMSecurityException e) {
            throw e;
        }
    }

    /**
     * Check if certificate is valid given the date.
     * 
     * @param cert
     *            the certificate
     * @throws CLMSecurityException
     *             if certificate is not valid
     */
    public void checkValidity(final X509Certificate cert) throws CLMSecurityException {
        // Uses the current time; both failure cases are mapped to the same code with different
        // messages.
        try {
            cert.checkValidity();
        } catch (final CertificateExpiredException ex) {
            throw new CLMSecurityException("SEC_CERT_001", "Unauthorized Access - Certificate is not valid");
        } catch (final CertificateNotYetValidException ex) {
            throw new CLMSecurityException("SEC_CERT_001", "Unauthorized Access - Certificate is not yet valid");
        }
    }

    /**
     * Check certificate against truststore.
     * 
     * @param cert
     *            the certificate
     * @throws CLMSecurityException
     *             if certificate is not trusted against truststore
     */
    public void checkCertTrusted(final X509Certificate cert) throws CLMSecurityException {
        try {
            // Subject and issuer are compared as DN name strings, so two spellings of the same
            // name do not match.
            String subjectdn = cert.getSubjectDN().getName();
            String issuerdn = cert.getIssuerDN().getName();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("\nSubjectName:\r\n" + subjectdn);
                LOGGER.debug("\nIssuerName:\r\n" + issuerdn);
            }
            // A certificate whose subject equals its issuer is rejected outright, even if it sits
            // in the truststore.
            if (subjectdn.equals(issuerdn)) {
                throw new CLMSecurityException("SEC_CERT_001", "Unauthorized Access - self-signed certificate");
            } else {
                // Linear scan of the truststore; key entries are skipped and only certificate
                // entries are candidate issuers.
                Enumeration<String> en = keystore.aliases();
                X509Certificate signingcert = null;
                while (en.hasMoreElements()) {
                    X509Certificate storecert = null;
                    String alias = en.nextElement();
                    if (!keystore.isCertificateEntry(alias)) {
                        continue;
                    }
                    storecert = (X509Certificate) keystore.getCertificate(alias);
                    // Candidate must have the issuer's DN as subject and either no key usage
                    // extension or bit 5 (keyCertSign) set, as X509Certificate.getKeyUsage indexes
                    // it.
                    if (issuerdn.equals(storecert.getSubjectDN().getName()) && (storecert.getKeyUsage() == null || storecert.getKeyUsage()[5])) {
                        try {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Found matching issuer DN cert in keystore:\r\nChecking signature on cert ...");
                            }
                            // Signature is checked against the first matching candidate only; a
                            // failure throws at once instead of trying later aliases with the same
                            // DN.
                            cert.verify(storecert.getPublicKey());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Signature verified on certificate");
                            }
                            signingcert = storecert;
                        } catch (final SignatureException ex) {
                            throw new CLMSecurityException("SEC_CERT_001", ex,
                                    "Failed to verify signature on certificate with matching cert DN");
                        } catch (final InvalidKeyException ex) {
                            throw new CLMSecurityException("SEC_CERT_001", ex,
                                    "Failed to verify signature on certificate with matching cert DN");
                        } catch (final CertificateException ex) {
                            throw new CLMSecurityException("SEC_CERT_001", ex,
                                    "Failed to verify signature on certificate with matching cert DN");
                        } catch (final NoSuchAlgorithmException ex) {
                            throw new CLMSecurityException("SEC_CERT_001", ex,
                                    "Failed to verify signature on certificate with matching cert DN");
                        } catch (final NoSuchProviderException ex) {
                            throw new CLMSecurityException("SEC_CERT_001", ex,
                                    "Failed to verify signature on certificate with matching cert DN");
                        }
                        // Stops at the first candidate whose key verifies the signature.
                        break;
                    }
                }
                // Reached with null when no alias had a matching DN with a usable key usage.
                if (signingcert == null) {
                    throw new CLMSecurityException("SEC_CERT_001",
                            "Failed to find a signing certificate in keystore which matches or authenticates the certificate file");
                }
            }
            // Revocation is checked only after the issuer signature is verified.
            checkGIPRevokedCertificat(cert);

        } catch (final KeyStoreException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CLMSecurityException("SEC_CERT_001", e, e.getMessage());
        }
    }

    /**
     * Despite the parameter name, it is called with the certificate being checked, so the URL
     * comes from that certificate's own extension.
     */
    private String readCRLURL(X509Certificate signingcert) {
        try {
            // getExtensionValue returns the DER octet string that wraps the extension, so the
            // content is decoded twice below: once for the wrapper and once for the CRLDistPoint
            // structure.
            byte[] bytes = signingcert.getExtensionValue(Extension.cRLDistributionPoints.getId());
            if (bytes == null) {
                // No distribution point extension means the fallback URL is used.
                return fallbackCrlUrl;
            } else {
                ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
                ASN1OctetString octs = (ASN1OctetString) aIn.readObject();

                aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));

                ASN1Primitive obj = aIn.readObject();

                CRLDistPoint dist = CRLDistPoint.getInstance(obj);
                DistributionPoint[] dists = dist.getDistributionPoints();
                // Only full-name distribution points are read, and within them only URI names.
                for (DistributionPoint p : dists) {
                    DistributionPointName distributionPointName = p.getDistributionPoint();
                    if (DistributionPointName.FULL_NAME == distributionPointName.getType()) {
                        GeneralNames generalNames = (GeneralNames) distributionPointName.getName();
                        GeneralName[] names = generalNames.getNames();
                        for (GeneralName name : names) {
                            if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                                ASN1IA5String derStr = DERIA5String.getInstance((ASN1TaggedObject) name.toASN1Primitive(), false);
                                if (derStr.getString().startsWith("ldap://")) {
                                    return derStr.getString();
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A decoding error is logged and not thrown, so the fallback URL is still tried.
            LOGGER.error(e.getMessage(), e);
        }
        return fallbackCrlUrl;
    }

    /**
     * Check if certificate is revoked on GIP-CPS CRL.
     * 
     * @param cert
     *            the certificate to test
     * @throws CLMSecurityException
     *             if certificate is revoked
     */
    public void checkGIPRevokedCertificat(final X509Certificate cert) throws CLMSecurityException {
        // A null certificate passes without any check.
        if (cert != null) {
            // The cache is keyed by this certificate, so each distinct certificate triggers its
            // own LDAP fetch at most once a day.
            List<X509CRL> crls = crlCache.get(cert);

            if (crls != null) {
                for (X509CRL x509crl : crls) {
                    // If any list's nextUpdate lies in the past, the cache entry is dropped and
                    // the lists are fetched again at once, even if the entry is younger than one
                    // day. Lists without nextUpdate never force a reload here.
                    if (x509crl.getNextUpdate() != null && x509crl.getNextUpdate().before(new Date())) {
                        crlCache.invalidate(cert);
                        // Lists fetched again may carry the same past nextUpdate; they are used as
                        // they come, with no second reload.
                        crls = crlCache.get(cert);
                        break;
                    }
                }
            }
            // A failed load (null) and a search that found no lists (empty) both stop the check,
            // so the absence of a list never counts as not revoked.
            if (crls == null || crls.isEmpty()) {
                throw new CLMSecurityException("SEC_CERT_001", "Unable to load CRL to check certificate revocation");
            }
            if (crls != null) {
                for (X509CRL x509crl : crls) {
                    // Any one list naming the certificate rejects it.
                    if (x509crl.isRevoked(cert)) {
                        throw new CLMSecurityException("SEC_CERT_001", "Le certificat est révoqué");
                    }
                }
            }
        }
    }

    /**
     * Returns every CRL found under the URL; any parse or trust failure on one list aborts the
     * whole load.
     */
    private List<X509CRL> loadCRLs(X509Certificate cert) throws CLMSecurityException {
        List<X509CRL> crls = new ArrayList<>();
        String crlURL = readCRLURL(cert);
        if (crlURL != null) {
            Hashtable<String, String> env = new Hashtable<>();
            env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
            // Spaces in the DN part are percent-encoded for the JNDI URL; for example "OU=X, O=Y"
            // becomes "OU=X,%20O=Y".
            env.put("java.naming.provider.url", crlURL.replace(" ", "%20"));
            // Anonymous bind: no credentials are sent to the directory.
            env.put("java.naming.security.authentication", "none");
            DirContext ctx = null;
            NamingEnumeration<?> results = null;
            try {
                ctx = new InitialDirContext(env);
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // Subtree search from the URL's base DN for every entry that holds the binary CRL
                // attribute.
                results = ctx.search("", "(certificateRevocationList;binary=*)", controls);
                while (results.hasMore()) {
                    SearchResult searchResult = (SearchResult) results.next();
                    Attributes attributes = searchResult.getAttributes();
                    Attribute attr = attributes.get("certificateRevocationList;binary");
                    byte[] crlBytes = (byte[]) attr.get();
                    InputStream inStream = new ByteArrayInputStream(crlBytes);
                    X509CRL crl;
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        crl = (X509CRL) cf.generateCRL(inStream);
                        // Each CRL must be signed by a truststore certificate before it is added.
                        checkCRLTrusted(crl);
                        crls.add(crl);
                    } catch (final Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        throw new CLMSecurityException("SEC_CERT_001", ex, ex.getMessage());
                    }
                }
            } catch (NamingException e) {
                LOGGER.error(e.getMessage(), e);
                throw new CLMSecurityException("SEC_CERT_001", e, e.getMessage());
            } finally {
                if (results != null) {
                    try {
                        results.close();
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                if (ctx != null) {
                    try {
                        ctx.close();
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
        }
        return crls;

    }

    /**
     * Check crl against truststore.
     * 
     * @param crl
     *            the crl
     * @throws CLMSecurityException
     *             if crl is not trusted against truststore
     */
    public void checkCRLTrusted(final X509CRL crl) throws CLMSecurityException {
        try {
            // The CRL issuer is matched by DN string against truststore subjects, in the same way
            // as for certificates.
            String issuerdn = crl.getIssuerDN().getName();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("\nIssuerName:\r\n" + issuerdn);
            }

            Enumeration<String> en = keystore.aliases();
            X509Certificate signingcert = null;
            while (en.hasMoreElements()) {
                X509Certificate storecert = null;
                String alias = en.nextElement();
                if (!keystore.isCertificateEntry(alias)) {
                    continue;
                }
                storecert = (X509Certificate) keystore.getCertificate(alias);
                // Bit 6 of the key usage is cRLSign; a candidate without a key usage extension is
                // also accepted.
                if (issuerdn.equals(storecert.getSubjectDN().getName()) && (storecert.getKeyUsage() == null || storecert.getKeyUsage()[6])) {
                    try {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Found matching issuer DN cert in keystore:\r\nChecking signature on crl ...");
                        }
                        // Only the first DN match is tried; a signature failure throws instead of
                        // moving on to the next alias.
                        crl.verify(storecert.getPublicKey());
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Signature verified on crl");
                        }
                        signingcert = storecert;
                    } catch (final Exception ex) {
                        throw new CLMSecurityException("SEC_CERT_001", "Failed to verify signature on crl with matching cert DN", ex);
                    }
                    break;
                }
            }
            if (signingcert == null) {
                throw new CLMSecurityException("SEC_CERT_001", "Failed to find a signing certificate in keystore which matches or authenticates the crl file");
            }
        } catch (final KeyStoreException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CLMSecurityException("SEC_CERT_001", e, e.getMessage());
        }

    }

    /**
     * Load keystore as resources or file path.
     * 
     * @param path
     *            the path
     * @param password
     *            the password
     * @return a keystore
     * @throws CLMSecurityException
     *             if the keystore cannot be loaded
     */
    private KeyStore loadKs(String path, String password) throws CLMSecurityException {
        InputStream is = null;
        try {
            is = getClass().getClassLoader().getResourceAsStream(path);
            if (is == null) {
                is = new FileInputStream(path);
            } else {
                LOGGER.debug("Server keystore : " + getClass().getClassLoader().getResource(path));
            }
            // The store type is fixed to JKS, so stores of other types fail to load here.
            KeyStore ks = KeyStore.getInstance("JKS");
            // A null password throws NullPointerException here, which none of these catch blocks
            // handle.
            ks.load(is, password.toCharArray());
            return ks;
        } catch (NoSuchAlgorithmException e) {
            throw new CLMSecurityException("SEC_CERT_001", e, e.getMessage());
        } catch (CertificateException e) {
            throw new CLMSecurityException("SEC_CERT_001", e, e.getMessage());
        } catch (IOException e) {
            throw new CLMSecurityException("SEC_CERT_001", e, e.getMessage());
        } catch (KeyStoreException e) {
            throw new CLMSecurityException("SEC_CERT_001", e, e.getMessage());
        } finally {
            // Close errors are ignored so that they do not hide the load result or its exception.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * Caches CRL lists per certificate for one day; it is inner and non-static so get can call the
     * enclosing loadCRLs.
     */
    private class CRLCache {

        /**
         * Concurrent map, so lookups from several threads do not corrupt the map.
         */
        private Map<X509Certificate, CRLCacheValue> values = new ConcurrentHashMap<>();

        public List<X509CRL> get(X509Certificate issuerCert) {
            CRLCacheValue value = null;
            if (this.values.containsKey(issuerCert)) {
                value = this.values.get(issuerCert);
                // Entries older than one day count as missing; for example an entry inserted 25
                // hours ago is reloaded, while one inserted 23 hours ago is returned.
                if (value.insertTime.isBefore(new DateTime().minusDays(1))) {
                    value = null;
                }
            }
            if (value != null) {
                return value.crls;
            }
            try {
                // Loaded results replace any older entry for the certificate; an empty list is
                // cached too and keeps failing the revocation check until it expires.
                List<X509CRL> crls = loadCRLs(issuerCert);
                value = new CRLCacheValue();
                value.crls = crls;
                value.insertTime = new DateTime();
                this.values.put(issuerCert, value);
                return crls;
            } catch (CLMSecurityException e) {
                LOGGER.error(e.getMessage(), e);
                return null;
            }
        }

        /**
         * Removes the entry so the next get fetches from LDAP.
         */
        public void invalidate(X509Certificate issuerCert) {
            if (this.values.containsKey(issuerCert)) {
                this.values.remove(issuerCert);
            }
        }

        /**
         * Holder pairing the lists with their load time, which get uses for the one-day expiry.
         */
        private class CRLCacheValue {
            List<X509CRL> crls;
            DateTime insertTime;
        }

    }

    public String getFallbackCrlUrl() {
        return fallbackCrlUrl;
    }

    /**
     * The new URL applies only to later loads; lists already cached stay until they expire or are
     * invalidated.
     */
    public void setFallbackCrlUrl(String fallbackCrlUrl) {
        this.fallbackCrlUrl = fallbackCrlUrl;
    }

}
