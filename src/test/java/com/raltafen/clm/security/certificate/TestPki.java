/*
 * Builds one shared test PKI on first use and serves it from loopback servers. Each certificate
 * and CRL is signed on demand. Shared sets record the serials issued and revoked; crl() and the
 * OCSP handler read these sets when called, so revoke must precede publish or the OCSP request.
 * One HTTP server serves both the published CRL bytes and the OCSP answers, counting requests per
 * path. An in-memory LDAP directory holds CRL entries. Servers are started in the constructor and
 * are never stopped.
 */
package com.raltafen.clm.security.certificate;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.security.CLMSecurityException;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.function.Executable;

/**
 * Small PKI of the certificate tests, made once per JVM: a CA (keyCertSign, cRLSign) in a trust store, certificates
 * with loopback CRL points and OCSP addresses, CRLs served over HTTP and LDAP, an OCSP responder, HTTPS servers.
 * A "forged" certificate or CRL carries the CA's name but is signed by another key.
 */
public final class TestPki {

	/**
	 * Password for saved key stores and for the HTTPS server's private key entry.
	 */
	public static final String PWD = "changeit";
	/**
	 * One day in milliseconds; it is a long, so days * DAY cannot overflow int. For 30 days it is
	 * 2,592,000,000, beyond the int range.
	 */
	private static final long DAY = 86_400_000L;
	/**
	 * Part of every URL that http() and ldap() build, fixed for the JVM's lifetime.
	 */
	private static final String RUN = Long.toHexString(System.nanoTime());
	private static TestPki pki;

	private final HttpServer http;
	private final InMemoryDirectoryServer ldap;
	/**
	 * Published CRL bytes keyed by URL path without query; the HTTP handler looks bodies up here.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Request counts per path, incremented before each answer, including 404s.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	/**
	 * Serials of non-forged certificates from cert(); OCSP answers good only for these unless
	 * revoked.
	 */
	private final Set<BigInteger> issued = ConcurrentHashMap.newKeySet();
	private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
	/**
	 * Starts at the current time in milliseconds and is incremented by builder() for each
	 * certificate, so every serial in one JVM is distinct.
	 */
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	/**
	 * leafKey serves every leaf, renewed certificate, delegated OCSP signer and HTTPS server, so
	 * any leaf matches the server's private key. rogueKey signs whatever is forged.
	 */
	private final KeyPair caKey, rogueKey, leafKey;
	private final X500Name caName = new X500Name("CN=Test CA,O=clm-security");
	public final X509Certificate ca;
	public final KeyStore trustStore;
	public final String trustStorePath;

	/**
	 * Synchronized lazy creation, so every test class shares one PKI, its servers and its serial
	 * counter.
	 */
	public static synchronized TestPki get() throws Exception {
		if (pki == null) {
			pki = new TestPki();
		}
		return pki;
	}

	private TestPki() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			// Paths ending in /ocsp take the posted request body; anything else is a published
			// file or null.
			byte[] body = path.endsWith("/ocsp") ? ocsp(path, ex.getRequestBody().readAllBytes()) : files.get(path);
			// Length -1 sends headers with no body, which fits the 404 case.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		http.start();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=pki");
		// A null schema turns off schema checks, so the cRLDistributionPoint entries and binary
		// attribute from publish() are accepted as given.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.startListening();
		// The base entry must exist before publish() can add entries below it.
		ldap.add("dn: o=pki", "objectClass: organization", "o: pki");
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		caKey = gen.generateKeyPair();
		rogueKey = gen.generateKeyPair();
		leafKey = gen.generateKeyPair();
		X509v3CertificateBuilder b = builder(caName, caName, 3650, caKey);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		// The CA points at its own CRL, published just below; the CRL is empty at this point
		// because nothing has been revoked yet.
		b.addExtension(Extension.cRLDistributionPoints, false, crlPoint(http("ca.crl")));
		ca = sign(b, caKey);
		publish(http("ca.crl"), crl(false));
		trustStore = store(ca);
		// The same trust store is also saved to a temporary file for code that needs a path.
		trustStorePath = path(trustStore);
	}

	/** The key store saved in a temporary file, with the password PWD. */
	public static String path(KeyStore ks) throws Exception {
		File file = File.createTempFile("pki", ".jks");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, PWD.toCharArray());
		}
		return file.getPath();
	}

	/** The CA certificate again, without key-usage extension. */
	public X509Certificate caWithoutKeyUsage() throws Exception {
		return sign(builder(caName, caName, 3650, caKey).addExtension(Extension.basicConstraints, true, new BasicConstraints(true)), caKey);
	}

	public String http(String name) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + RUN + "/" + name;
	}

	public String ldap(String name) {
		// The DN is cn=<name><RUN>,o=pki, under the base entry made in the constructor.
		return "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=" + name + RUN + ",o=pki";
	}

	/** Requests the HTTP server got for this URL. */
	public int hits(String url) {
		// A fresh zero counter is returned for a path never requested, without storing it.
		return hits.getOrDefault(URI.create(url).getPath(), new AtomicInteger()).get();
	}

	/** A certificate for 127.0.0.1, valid from ten days ago to {@code days} from now; crl and ocsp may be null. */
	public X509Certificate cert(String crl, String ocsp, int days, boolean forged) throws Exception {
		// serial.get() is evaluated before builder() increments the counter. If the counter holds
		// 1000, the subject gets SERIALNUMBER=1000 and the certificate serial 1001, so each
		// subject stays distinct.
		X509v3CertificateBuilder b = builder(caName, new X500Name("CN=127.0.0.1,SERIALNUMBER=" + serial.get()), days, leafKey);
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		if (crl != null) {
			b.addExtension(Extension.cRLDistributionPoints, false, crlPoint(crl));
		}
		if (ocsp != null) {
			b.addExtension(Extension.authorityInfoAccess, false,
					new AuthorityInformationAccess(X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, ocsp)));
		}
		X509Certificate cert = sign(b, forged ? rogueKey : caKey);
		// Forged certificates stay out of issued, so the OCSP responder answers unknown for them.
		if (!forged) {
			issued.add(cert.getSerialNumber());
		}
		return cert;
	}

	/** A new certificate of the CA for the subject of cert, as when an entity's certificate is renewed. */
	public X509Certificate renew(X509Certificate cert) throws Exception {
		// The renewal is signed by the CA with a new serial but is not added to issued.
		return sign(builder(caName, X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), 30, leafKey), caKey);
	}

	public void revoke(X509Certificate cert) {
		revoked.add(cert.getSerialNumber());
	}

	/** A CRL of the CA listing the certificates revoked so far. */
	public X509CRL crl(boolean forged) throws Exception {
		X509v2CRLBuilder b = new X509v2CRLBuilder(caName, new Date());
		b.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		// Every revoked serial is listed with the current date and reason keyCompromise. A forged
		// CRL keeps the CA's name but is signed with rogueKey.
		revoked.forEach(s -> b.addCRLEntry(s, new Date(), CRLReason.keyCompromise));
		return new JcaX509CRLConverter().getCRL(b.build(signer(forged ? rogueKey : caKey)));
	}

	/** Serves the CRL at an http(...) or ldap(...) URL; a null CRL makes an LDAP entry without one. */
	public void publish(String url, X509CRL crl) throws Exception {
		if (url.startsWith("ldap")) {
			String dn = url.substring(url.indexOf('/', 7) + 1);
			Entry entry = new Entry(dn, new Attribute("objectClass", "cRLDistributionPoint"));
			if (crl != null) {
				entry.addAttribute("certificateRevocationList;binary", crl.getEncoded());
			}
			ldap.add(entry);
		} else {
			files.put(URI.create(url).getPath(), crl.getEncoded());
		}
	}

	public static KeyStore store(X509Certificate... certs) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		for (X509Certificate cert : certs) {
			// Aliases c0, c1, … come from the current entry count, so each certificate gets its
			// own alias.
			ks.setCertificateEntry("c" + ks.size(), cert);
		}
		return ks;
	}

	/** A client context trusting the CA. */
	public SSLContext client() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trustStore);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null key managers: the client presents no certificate and only trusts the CA.
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	/** An HTTPS server on 127.0.0.1 presenting the chain (leaf, CA); its URL is https(server). */
	public HttpsServer https(X509Certificate leaf) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The entry's chain is (leaf, CA), which is the chain a downloader sees in the handshake.
		ks.setKeyEntry("server", leafKey.getPrivate(), PWD.toCharArray(), new Certificate[] { leaf, ca });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PWD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", ex -> {
			// Every request gets 200 with no body; only the TLS handshake matters.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		return server;
	}

	public static String https(HttpsServer server) {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The code of the CLMSecurityException the call throws. */
	public static String code(Executable call) {
		return assertThrows(CLMSecurityException.class, call).getCode();
	}

	/**
	 * The OCSP answer, signed by the CA. An address ending in later/ocsp answers try-later; delegated/ocsp is signed by
	 * an OCSP responder of the CA; rogue/ocsp (signed by another key) and other/ocsp (for another serial) answer good.
	 */
	private byte[] ocsp(String path, byte[] request) throws IOException {
		try {
			if (path.endsWith("later/ocsp")) {
				// A try-later answer has no response body, hence the null.
				return new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded();
			}
			boolean rogue = path.endsWith("rogue/ocsp"), other = path.endsWith("other/ocsp");
			X509Certificate signer = ca;
			if (path.endsWith("delegated/ocsp")) {
				// Delegated signer: a CA-issued certificate for the leaf key with the OCSP-signing
				// purpose, built again on each request.
				X509v3CertificateBuilder r = builder(caName, new X500Name("CN=OCSP"), 30, leafKey);
				r.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
				signer = sign(r, caKey);
			}
			// The responder ID is the SHA-1 hash of the signer's public key, so for rogue it names
			// the CA key while rogueKey signs.
			BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(signer.getPublicKey(),
					new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1));
			for (Req req : new OCSPReq(request).getRequestList()) {
				BigInteger s = req.getCertID().getSerialNumber();
				// other answers for serial + 1, so the certificate ID does not match the request.
				// rogue and other say good. Otherwise the status is revoked, then good if issued,
				// else unknown.
				b.addResponse(other ? CertificateID.deriveCertificateID(req.getCertID(), s.add(BigInteger.ONE)) : req.getCertID(),
						rogue || other ? CertificateStatus.GOOD : revoked.contains(s) ? new RevokedStatus(new Date(), CRLReason.keyCompromise)
						: issued.contains(s) ? CertificateStatus.GOOD : new UnknownStatus());
			}
			// The signing key is rogueKey for rogue, caKey when the CA signs, and leafKey for the
			// delegated certificate; the signer's certificate is attached to the answer.
			return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(signer(rogue ? rogueKey : signer == ca ? caKey : leafKey),
					new X509CertificateHolder[] { new JcaX509CertificateHolder(signer) }, new Date())).getEncoded();
		} catch (Exception e) {
			// The HTTP handler may throw only IOException, so builder and parse errors are
			// wrapped.
			throw new IOException(e);
		}
	}

	private X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, int days, KeyPair key) {
		long now = System.currentTimeMillis();
		// notBefore is ten days back, so certificates are already valid whatever clock skew;
		// notAfter is days ahead.
		return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial.incrementAndGet()), new Date(now - 10 * DAY),
				new Date(now + days * DAY), subject, key.getPublic());
	}

	private static CRLDistPoint crlPoint(String url) {
		GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url));
		// One distribution point with the URL as full name and no reasons or CRL issuer.
		return new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) });
	}

	private static X509Certificate sign(X509v3CertificateBuilder b, KeyPair key) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(b.build(signer(key)));
	}

	private static ContentSigner signer(KeyPair key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate());
	}
}
