/*
 * Supplies, for a certificate, the revocation lists named in its CRL distribution points, each
 * checked against a trusted keystore certificate before use. A lookup goes through a Guava loading
 * cache that keeps results for a day per certificate. On a miss, loadCRLs picks the URL and tries
 * a temp-directory file no older than a day; otherwise it downloads over LDAP or HTTP and writes a
 * disk copy if none exists. setKeystore must run before the first load, because every CRL read
 * from disk, LDAP or HTTP is verified against the certificates it stores in shared static state.
 */
package com.raltafen.clm.security.certificate;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.utils.ProxyManager;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

@Log4j2
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class CrlCache {
    private static final String DEFAULT_CRL = "http://igc-sante.esante.gouv.fr/CRL/ACI-EL-ORG.crl";
    public static final String UNAVAILABLE = "UNAVAILABLE";
    public static final String JAVA_IO_TMPDIR = "java.io.tmpdir";
    private static final int CONNECT_TIME_OUT = 1_000;
    private static final int READ_TIME_OUT = 1_000;
    public static final String SEC_CERT_001 = "SEC_CERT_001";
    public static final String SEC_CERT_CRL_ERROR = "SEC_CERT_CRL_ERROR";
    public static final String X_509 = "X.509";
    /**
     * Trusted certificate entries from the last keystore given to setKeystore; used only to find
     * the signer of each CRL.
     */
    private static List<X509Certificate> certificateList;

    /**
     * Keyed by the certificate itself, so two certificates naming the same CRL URL each trigger
     * their own load, though the second can be served from the disk copy.
     */
    private static final LoadingCache<@NonNull X509Certificate, @NonNull List<X509CRL>> loadingCrlCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.DAYS) // Définit la durée de vie de l'élément après la dernière écriture
            .build(new CacheLoader<>() {
                @Override
                public @NonNull List<X509CRL> load(X509Certificate key) throws Exception {
                    return loadCRLs(key);
                }
            });

    public static void setKeystore(KeyStore keyStore) throws CLMSecurityException {
        if(keyStore == null){
            throw new CLMSecurityException("SEC_STANDARD_001","keystore is null");
        }

        // Replaces the list for all later verifications; CRLs already held in the memory cache are
        // not checked again against it.
        certificateList = buildCertificateListFromKeystore(keyStore);
    }

    /**
     * Method to load CRL cache with new X509Certificate
     * @param certificate the X509certificate
     * @return last Downloaded CRL
     */
    public static List<X509CRL>  get(X509Certificate certificate) {
        try {
            // A checked exception from loading, for example an untrusted CRL over HTTP, arrives as
            // ExecutionException and yields an empty list; nothing is cached for that certificate,
            // so the next call loads again.
            return loadingCrlCache.get(certificate);
        } catch (ExecutionException e) {
            log.warn("Certificate cache error");
            return new ArrayList<>();
        }
    }

    private static List<X509CRL> loadCRLs(X509Certificate cert) throws CLMSecurityException {
        String crlUrl = getCrlUrlFromCertificateOrDefault(cert);
        log.debug("Loading Crls from {}", crlUrl);
        List<X509CRL> crl = new ArrayList<>();

        if (StringUtils.isNotBlank(crlUrl)) {
            // After a disk hit the file already exists, so the saveCRLToDisk call below writes
            // nothing; after a miss it stores the downloaded CRLs, or the UNAVAILABLE marker when
            // the list is empty.
            if (!fillCRLFromDisk(crlUrl, crl)) {
                if (crlUrl.startsWith("ldap")) {
                    // Assigning a fresh list drops any CRLs that fillCRLFromDisk added before it
                    // returned false.
                    crl = getCRLsFromLDAP(crlUrl);
                } else {
                    crl = getCRLFromHttp(crlUrl);
                }
            }
            saveCRLToDisk(crlUrl, crl);
        }
        return crl;
    }

    private static String getCrlUrlFromCertificateOrDefault(X509Certificate certificate) {
        // Falls back to the built-in default URL when the extension is absent or unreadable, when
        // no distribution point uses a full name, or when none of those names holds a URI.
        List<DistributionPoint> distPoint = getDistributionPoints(certificate);
        if (CollectionUtils.isEmpty(distPoint)) {
            return DEFAULT_CRL;
        }
        List<GeneralNames> distPoints = distPoint.stream()
                .map(DistributionPoint::getDistributionPoint)
                .filter(dp -> DistributionPointName.FULL_NAME == dp.getType())
                .map(dp -> (GeneralNames) dp.getName())
                .toList();

        if (distPoints.isEmpty()) {
            return DEFAULT_CRL;
        }

        for (GeneralNames name : distPoints) {
            // Within each full name only the first URI entry counts, and the first distribution
            // point that has one wins; a URI entry is implicitly tagged, hence getInstance with
            // explicit set to false.
            Optional<ASN1IA5String> firstEntryUrl = Arrays.stream(name.getNames())
                    .filter(n -> n.getTagNo() == GeneralName.uniformResourceIdentifier)
                    .map(GeneralName::toASN1Primitive)
                    .map(asn -> ASN1IA5String.getInstance((ASN1TaggedObject) asn, false))
                    .findFirst();
            if (firstEntryUrl.isPresent()) {
                return firstEntryUrl.get().getString();
            }
        }

        return DEFAULT_CRL;
    }

    private static List<DistributionPoint> getDistributionPoints(X509Certificate cert) {
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the bytes are
        // parsed twice: once to unwrap the octets and once to read the distribution point
        // sequence.
        byte[] crldpExt = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (crldpExt != null) {
            try {
                ASN1OctetString oct = (ASN1OctetString) new ASN1InputStream(new ByteArrayInputStream(crldpExt)).readObject();
                CRLDistPoint dist = CRLDistPoint.getInstance(new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject());
                return Arrays.asList(dist.getDistributionPoints());
            } catch (IOException e) {
                // A malformed extension is logged and then handled like a missing one.
                log.error(e.getMessage(), e);
            }
        }
        return Collections.emptyList();
    }

    private static boolean fillCRLFromDisk(String crlUrl, List<X509CRL> crls) {
        // URL-safe Base64 of the URL gives each URL its own file name with no path separators;
        // saveCRLToDisk derives the same name.
        String crlFilename = new String(Base64.getUrlEncoder().encode(crlUrl.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8) + ".crl";

        log.debug("getCRLFromDisk : {}", crlFilename);
        File crlFile = new File(System.getProperty(JAVA_IO_TMPDIR), crlFilename);
        try {
            if (!crlFile.exists()) {
                return false;
            }
            // A file counts only if it was modified within the last 24 hours; one written 25 hours
            // ago falls through to the delete below, and the CRL is fetched again.
            if (new Date(crlFile.lastModified()).after(DateUtils.addDays(new Date(), -1))) {
                log.info("Load CRL from disk cache {}", crlFile.getAbsolutePath());
                try (FileInputStream is = new FileInputStream(crlFile)) {
                    byte[] crl = is.readAllBytes();
                    // A file holding only the UNAVAILABLE marker still returns true with no CRLs
                    // added, so a failed download is remembered and not retried until the file
                    // ages out.
                    if (!UNAVAILABLE.equals(new String(crl))) {
                        CertificateFactory cf = CertificateFactory.getInstance(X_509);
                        try (InputStream in = new ByteArrayInputStream(crl)) {
                            for (CRL diskCrl : cf.generateCRLs(in)) {
                                // Each CRL in the file is verified before it is added; the first
                                // one that fails stops the loop, and the handler below deletes the
                                // file.
                                checkCRLTrusted((X509CRL) diskCrl);
                                crls.add((X509CRL) diskCrl);
                            }
                        }
                    }
                }
                return true;
            }
            Files.delete(crlFile.toPath());
        } catch (IOException | CertificateException | CRLException e) {
            // A read or parse error leaves the file in place and returns false, so the caller
            // downloads again, and saveCRLToDisk then skips writing because the file still exists.
            log.error("Failed to load CRL, disk-cache as unavailable");
        } catch (CLMSecurityException e) {
            log.warn("CRL from disk cache could not be verified, it will be downloaded again : {}", e.getMessage());
            try {
                Files.deleteIfExists(crlFile.toPath());
            } catch (IOException ioe) {
                log.error("Failed to delete CRL disk cache {}", crlFile.getAbsolutePath());
            }
        }
        return false;
    }

    private static List<X509CRL> getCRLsFromLDAP(String crlUrl) {
        Map<String, String> env = new HashMap<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(CONNECT_TIME_OUT));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(READ_TIME_OUT));
        // Spaces in the URL are escaped as %20, the bind is anonymous, and both timeouts are 1000
        // ms.
        env.put(Context.PROVIDER_URL, crlUrl.replace(" ", "%20"));
        env.put(Context.SECURITY_AUTHENTICATION, "none");

        List<X509CRL> crls = new ArrayList<>();

        DirContext ldapContext = null;
        NamingEnumeration<SearchResult> results = null;

        try {
            ldapContext = new InitialDirContext(new Hashtable<>(env));
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Searches the whole subtree under the base DN given in the URL for entries that carry
            // a binary CRL attribute.
            results = ldapContext.search("", "(certificateRevocationList;binary=*)", controls);
            while (results.hasMore()) {
                SearchResult result = results.next();
                Attributes attributes = result.getAttributes();
                Attribute attr = attributes.get("certificateRevocationList;binary");
                crls.addAll(getCrlsFromAttribute(attr));
            }
        } catch (Exception e) {
            // Any failure, including a CRL that fails verification, ends the search and returns
            // the CRLs collected so far, possibly none.
            log.warn("Failed to get crl from LDAP : {}", e.getMessage());
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (Exception e) {
                    log.warn("failed to close results : {}", e.getMessage());
                }
            }
            if (ldapContext != null) {
                try {
                    ldapContext.close();
                } catch (Exception e) {
                    log.warn("failed to close InitialDirContext : {}", e.getMessage());
                }
            }
        }
        return crls;
    }

    private static List<X509CRL> getCrlsFromAttribute(Attribute attribute) throws CLMSecurityException {
        List<X509CRL> result = new ArrayList<>();
        // Attribute.get reads only the first value, so one CRL is parsed per entry.
        try (InputStream is = new ByteArrayInputStream((byte[]) attribute.get())) {
            CertificateFactory cf = CertificateFactory.getInstance(X_509);
            X509CRL crl = (X509CRL) cf.generateCRL(is);
            checkCRLTrusted(crl);
            result.add(crl);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            throw new CLMSecurityException(SEC_CERT_001, e, e.getMessage());
        }
        return result;
    }

    private static List<X509CRL> getCRLFromHttp(String crlUrl) throws CLMSecurityException {
        log.debug("Downloading CRL...");
        List<X509CRL> result = new ArrayList<>();

        try {

            // Uses the same HTTPS proxy as the certificate download with no direct fallback;
            // connect and read timeouts are 1000 ms each.
            HttpURLConnection connection = (HttpURLConnection) new URI(crlUrl).toURL().openConnection(ProxyManager.getHttpsProxy());
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIME_OUT);
            connection.setReadTimeout(READ_TIME_OUT);
            CertificateFactory cf = CertificateFactory.getInstance(X_509);
            try (InputStream in = connection.getInputStream()) {
                X509CRL crl = (X509CRL) cf.generateCRL(in);
                checkCRLTrusted(crl);
                result.add(crl);
            }
        } catch (IOException | CertificateException | CRLException | URISyntaxException e) {
            // Network and parse errors give an empty list, which is then saved as the UNAVAILABLE
            // marker; a CLMSecurityException from verification is not caught here and fails the
            // whole load instead.
            log.warn("Failed to get CRL from http : {}", e.getMessage());
        }
        return result;
    }

    private static void checkCRLTrusted(X509CRL crl) throws CLMSecurityException {
        // Key usage bit 6 is cRLSign, and a certificate with no key usage extension is also
        // accepted as a signer. The issuer DN string must equal the subject DN string exactly, and
        // only the first match is tried.
        Optional<X509Certificate> x509Certificate = certificateList.stream()
                .filter(cert -> cert.getKeyUsage() == null || cert.getKeyUsage()[6])
                .filter(cert -> cert.getSubjectX500Principal().getName().equals(crl.getIssuerX500Principal().getName()))
                .findFirst();

        if(x509Certificate.isPresent()){
            if(!verify(crl,x509Certificate.get())){
                throw new CLMSecurityException(SEC_CERT_001, "Failed to verify signature on crl with matching cert DN");
            }
        }else{
            throw new CLMSecurityException(SEC_CERT_001, "Unable to find a signing certificate in keystore which matches or authenticates the crl file");
        }

    }

    private static boolean verify(X509CRL crl, X509Certificate x509Certificate) {
        try {
            crl.verify(x509Certificate.getPublicKey());
            return true;
        } catch (Exception e) {
            // Any exception from verify, such as a bad signature or an unsupported algorithm,
            // counts as not verified.
            return false;
        }
    }

    private static void saveCRLToDisk(String crlUrl, List<X509CRL> crls) {

        String crlFilename = new String(Base64.getUrlEncoder().encode(crlUrl.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8) + ".crl";
        log.debug("SaveCRLToDisk : {}", crlFilename);

        File crlFile = new File(System.getProperty(JAVA_IO_TMPDIR), crlFilename);
        // An existing file is never overwritten, so the first write for a URL stays until
        // fillCRLFromDisk deletes it as stale or unverifiable.
        if (!crlFile.exists()) {
            try (FileOutputStream os = new FileOutputStream(crlFile)) {
                if (CollectionUtils.isEmpty(crls)) {
                    os.write(UNAVAILABLE.getBytes(StandardCharsets.UTF_8));
                }
                for (X509CRL crl : crls) {
                    // Several CRLs are written back to back as DER, which
                    // CertificateFactory.generateCRLs reads back as a sequence.
                    os.write(crl.getEncoded());
                }
                log.info("CRL cache saved as {}", crlFile.getAbsolutePath());
            } catch (IOException | CRLException e) {
                log.error("Failed to save CRL to file {}", crlFile.getAbsolutePath());
            }
        }
    }

    private static List<X509Certificate> buildCertificateListFromKeystore(KeyStore keyStore) throws CLMSecurityException {
        List<X509Certificate> result = new ArrayList<>();

        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only trusted certificate entries are kept; private key entries and their chains
                // are skipped.
                if (keyStore.isCertificateEntry(alias)) {
                    result.add((X509Certificate) keyStore.getCertificate(alias));
                }
            }
        } catch (KeyStoreException e) {
            throw new CLMSecurityException(SEC_CERT_CRL_ERROR);
        }

        return result;
    }

}
