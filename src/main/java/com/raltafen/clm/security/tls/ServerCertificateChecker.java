/*
 * Checks whether any certificate presented by a TLS server appears on a certificate revocation
 * list. checkServerCertificate connects through the given SSLContext to collect the server's
 * chain, then reads each certificate's CRL distribution point extension to find a URI, or uses the
 * caller's default URL. It fetches the list over LDAP or HTTP, parses it as an X.509 CRL and
 * throws only when a certificate is listed as revoked. Every lookup failure along the way is
 * logged and swallowed, so an unreachable or unreadable list never blocks the caller.
 */
package com.raltafen.clm.security.tls;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.utils.ProxyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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

/**
 * The Class ServerCertificateChecker.
 */

public class ServerCertificateChecker {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LogManager.getLogger(ServerCertificateChecker.class);

	/** The Constant DEFAULT_CRL. */
	private static final String DEFAULT_CRL = "http://igc-sante.esante.gouv.fr/CRL/ACI-EL-ORG.crl";

	/**
	 * Check server certificate.
	 *
	 * @param sslContext the ssl context
	 * @param serverURL  the server url
	 * @param defaultCrl the default crl
	 * @throws CLMSecurityException if the certificate is revoked
	 */
	public static void checkServerCertificate(SSLContext sslContext, String serverURL, String defaultCrl)
					throws CLMSecurityException {
		// Host name used only in log messages; it never affects which certificates or lists are
		// checked.
		String serverDnsName;
		try {
			URL url = new URL(serverURL);
			serverDnsName = url.getHost();
		} catch (MalformedURLException e) {
			serverDnsName = serverURL.substring(0, serverURL.indexOf("/", 8));
		}
		// Empty when the URL is blank or the connection fails; the loop then does nothing and the
		// method returns without throwing.
		Certificate[] certificates = getCertificatesFromServer(serverURL, sslContext);
		for (Certificate certificate : certificates) {
			if (certificate instanceof X509Certificate) {
				LOGGER.debug("Checking revokation on cert : " + certificate);
				String crlURL = getCrlUrlFromCertificate((X509Certificate) certificate);
				// A certificate with no usable URI falls back to the default; if that is blank
				// too, the certificate is skipped.
				if (StringUtils.isBlank(crlURL)) {
					LOGGER.debug("no url in certificate, using default one");
					crlURL = defaultCrl;
				}
				if (StringUtils.isNotBlank(crlURL)) {
					LOGGER.debug(String.format("Check revokation from url : %s", crlURL));
					X509CRL crl = loadCRL(crlURL);
					// A list that cannot be loaded is only logged, so checking continues with the
					// next certificate.
					if (crl == null) {
						LOGGER.error(String.format("Failed to load CRL for server %s", serverDnsName));
					} else {
						// The first revoked certificate ends the whole check; later certificates
						// in the chain are not examined.
						if (crl.isRevoked(certificate)) {
							LOGGER.error(String.format("The certificate from server %s is revoked", serverDnsName));
							throw new CLMSecurityException("SEC_CERT_002");
						}
						LOGGER.debug(String.format("The certificate from server %s is ok", serverDnsName));
					}
				} else {
					LOGGER.debug("no url to download crl");
				}
			}
		}
	}

	/**
	 * Gets the certificates from server.
	 *
	 * @param serverURL  the server url
	 * @param sslContext the ssl context
	 * @return the certificates from server
	 */
	private static Certificate[] getCertificatesFromServer(String serverURL, SSLContext sslContext) {
		if (StringUtils.isBlank(serverURL)) {
			LOGGER.debug("invalid server url");
			return new Certificate[0];
		}
		try {
			URL url = new URL(serverURL);
			// The proxy comes from the https system properties, or no proxy when no valid port is
			// set.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(ProxyManager.getHttpsProxy());
			// The handshake uses the caller's context, so its trust managers decide whether the
			// chain is accepted at all.
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
			connection.connect();
			// Only valid after connect; the server's own certificate comes first, followed by its
			// issuers.
			return connection.getServerCertificates();
		} catch (IOException e) {
			LOGGER.debug("failed to get certificate for server");
			return new Certificate[0];
		}
	}

	/**
	 * Gets the crl url from certificate.
	 *
	 * @param certificate the certificate
	 * @return the crl url from certificate
	 */
	private static String getCrlUrlFromCertificate(X509Certificate certificate) {
		DistributionPoint[] distributionPoints = getDistributionPoints(certificate);
		if (distributionPoints != null) {
			List<DistributionPoint> distList = Arrays.stream(distributionPoints).collect(Collectors.toList());
			// Keeps only distribution points given as a full name; names relative to the CRL
			// issuer are dropped.
			List<GeneralNames> generalNames = distList.stream().map(d -> d.getDistributionPoint())
							.filter(name -> DistributionPointName.FULL_NAME == name.getType())
							.map(name -> (GeneralNames) name.getName()).collect(Collectors.toList());
			for (GeneralNames name : generalNames) {
				// The URI choice is implicitly tagged, hence getInstance with explicit set to
				// false; the first URI of the first point that has one wins.
				Optional<String> url = Arrays.stream(name.getNames()).filter(n -> n.getTagNo() == GeneralName.uniformResourceIdentifier)
								.map(n -> (ASN1TaggedObject) n.toASN1Primitive())
								.map(object -> ASN1IA5String.getInstance(object, false).getString()).findFirst();
				if (url.isPresent()) {
					return url.get();
				}
			}
		}
		// Null when the extension is absent, cannot be decoded or holds no URI entry.
		return null;
	}

	/**
	 * Gets the distribution points.
	 *
	 * @param cert the cert
	 * @return the distribution points
	 */
	private static DistributionPoint[] getDistributionPoints(X509Certificate cert) {
		try {
			// The returned bytes are a DER OCTET STRING wrapping the extension value, so it is
			// decoded twice: once to unwrap, once to read the CRLDistPoint.
			byte[] extVal = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
			if (extVal != null) {
				ASN1OctetString oct = (ASN1OctetString) new ASN1InputStream(new ByteArrayInputStream(extVal))
								.readObject();
				CRLDistPoint distPoint = CRLDistPoint.getInstance(
								new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject());
				return distPoint.getDistributionPoints();
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
		return null;
	}

	/**
	 * Load crl.
	 *
	 * @param crlURL the crl url
	 * @return the x 509 crl
	 */
	private static X509CRL loadCRL(String crlURL) {
		String host;
		try {
			URI url = new URI(crlURL);
			// A URI without a host part falls back to the full URL string.
			host = StringUtils.defaultString(url.getHost(), crlURL);
		} catch (URISyntaxException e) {
			// Reached for strings URI rejects, such as an LDAP URL containing a space; the same
			// index-8 cut keeps the scheme and host.
			host = crlURL.substring(0, crlURL.indexOf("/", 8));
		}
		try {
			// Location in the temp directory named after the list's host.
			File crlFile = new File(System.getProperty("java.io.tmpdir"), host);
			if (crlFile.exists()) {
				Date lastUpdate = new Date(crlFile.lastModified());
				Date oneDayAgo = DateUtils.addDays(new Date(), -1);
				if (lastUpdate.after(oneDayAgo)) {
					FileInputStream fileInputStream = new FileInputStream(crlFile);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int i = 0;
					while ((i = fileInputStream.read(buffer)) != -1) {
						out.write(buffer, 0, i);
					}
					out.close();
					fileInputStream.close();
				}
			}
			// A URL starting with "ldap" goes to the directory lookup; anything else is fetched
			// over HTTP. Either path can hand back an empty array, which fails parsing and ends in
			// the null return.
			byte[] crlBytes = crlURL.startsWith("ldap") ? getCRLFromLDAP(crlURL) : getCRLFromHTTP(crlURL);
			InputStream crlStream = new ByteArrayInputStream(crlBytes);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509CRL crl = (X509CRL) cf.generateCRL(crlStream);
			crlStream.close();
			return crl;
		} catch (IOException | CertificateException | CRLException e) {
			LOGGER.debug("Failed to load CRL");
			return null;
		}
	}

	/**
	 * Gets the crl from http.
	 *
	 * @param crlUrl the crl url
	 * @return the crl from http
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static byte[] getCRLFromHTTP(String crlUrl) throws IOException {
		if (StringUtils.isBlank(crlUrl)) {
			LOGGER.debug("Impossible de récupérer la CRL");
			return new byte[0];
		} else {
			LOGGER.debug("Downloading CRL...");
			URL url = new URL(crlUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection(ProxyManager.getHttpsProxy());
			// getInputStream throws IOException for error responses, which loadCRL turns into a
			// null result.
			con.setRequestMethod("GET");
			try (InputStream inputStream = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int i = 0;
				while ((i = inputStream.read(buffer)) != -1) {
					out.write(buffer, 0, i);
				}
				out.close();
				return out.toByteArray();
			}
		}
	}

	/**
	 * Gets the crl from an LDAP directory.
	 *
	 * @param crlUrl the crl url
	 * @return the crl from ldap, empty when not found
	 */
	private static byte[] getCRLFromLDAP(String crlUrl) {
		Hashtable<String, String> environment = new Hashtable<String, String>();
		environment.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		// Spaces are encoded because the provider URL must be a valid URL; the base entry for the
		// search comes from this URL.
		environment.put("java.naming.provider.url", crlUrl.replace(" ", "%20"));
		// Anonymous access; no credentials are sent.
		environment.put("java.naming.security.authentication", "none");
		DirContext directory = null;
		NamingEnumeration<SearchResult> search = null;
		try {
			directory = new InitialDirContext(environment);
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// Searches the whole subtree below the URL's entry for any entry carrying the list
			// attribute, and uses only the first match.
			search = directory.search("", "(certificateRevocationList;binary=*)", searchControls);
			if (search.hasMore()) {
				SearchResult result = search.next();
				Attributes attributes = result.getAttributes();
				Attribute attribute = attributes.get("certificateRevocationList;binary");
				// The binary option makes the directory return the raw DER bytes instead of a
				// string.
				return (byte[]) attribute.get();
			}
		} catch (Exception e) {
			LOGGER.debug("Failed to get crl from LDAP");
			return new byte[0];
		} finally {
			// Both handles are closed whatever the outcome, and close failures are only logged so
			// they cannot replace the result.
			if (search != null) {
				try {
					search.close();
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
			if (directory != null) {
				try {
					directory.close();
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
		// Reached when the search matched no entry.
		LOGGER.debug("Failed to get crl from LDAP");
		return new byte[0];
	}

}
