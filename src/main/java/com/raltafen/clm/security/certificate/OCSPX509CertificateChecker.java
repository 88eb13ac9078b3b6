package com.raltafen.clm.security.certificate;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.utils.ProxyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import lombok.extern.log4j.Log4j2;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider;

/**
 * This class provides a certificate checker using Online Certificate Status
 * Protocol (<abbr title="Online Certificate Status Protocol">OCSP</abbr>).
 *
 * <p>
 * It sends an OCSP request to the URL defined in the authority information
 * access extension of the certificate. The response of the server is then
 * analyzed.
 */
@Log4j2
public class OCSPX509CertificateChecker implements X509CertificateChecker {
/**
     * Code d'erreur de certificat.
     */
    private static final String SEC_CERT_001 = "SEC_CERT_001";

    /**
     * Timeout pour connexion hostname.
     */
    private static final int CONNECT_TIME_OUT = 1000;

    /**
     * Timeout de lecture.
     */
    private static final int READ_TIME_OUT = 5000;
	
	/**
	 * Fallback responder used by getOCSPResponse when no URL is given, including when
	 * extractHttpUrl finds no "http" text in the access location.
	 */
	private static final String OCSP_SERVER_URL_DEFAULT="http://ocsp.esante.gouv.fr";
	
	/** KeyStore with all the certificates */
    private final KeyStore keystore;
	
 
	
	/**
	 * Error code for a null certificate or issuer argument.
	 */
	private static final String SEC_STANDARD_001="SEC_STANDARD_001";
	
	/**
     * Code d'erreur de vérification OCSP.
     */
    public static final String SEC_CERT_OSCP_ERROR = "SEC_CERT_OSCP_ERROR";

	/**
	 * The keystore is used as a truststore, and every check walks all of its aliases.
	 */
	public OCSPX509CertificateChecker(KeyStore keystore) {
		this.keystore = keystore;
		
	}

	/* (non-Javadoc)
	 * @see com.raltafen.clm.security.certificate.X509CertificateChecker#checkCertificateRevocation(java.security.cert.X509Certificate, java.security.cert.X509Certificate)
	 */
	@Override
	public void checkCertificateRevocation(X509Certificate certificate, X509Certificate certificateIssuer)
			throws CLMSecurityException {
			//check parameter 
			if (certificate==null||certificateIssuer==null) {
				throw new CLMSecurityException(SEC_STANDARD_001, "missing parameter");
			}
			// if certificate has not been found in the truststore or if this is a CA
			// certificate, send a OCSP request
			if (!isCertificateInTrustStore(certificate)&&!isAnIntermediateCertificate(certificate)) {
				// Only a leaf certificate that is not itself a truststore entry triggers a network
				// call. CA certificates and exact truststore matches return without any OCSP
				// query.
				callServerOCSPBouncy(certificate, certificateIssuer);
			}
	}

	/**
	 * getBasicConstraints returns -1 for a non-CA certificate. Any other value, including a path
	 * length of 0, marks a CA.
	 */
	private boolean isAnIntermediateCertificate(X509Certificate certificate) {
		return  certificate.
			getBasicConstraints()!=-1;
	}
	

	/**
	 * This is full certificate equality, not subject equality. A different certificate with the
	 * same subject is treated as absent, so it still goes to OCSP.
	 */
	private boolean isCertificateInTrustStore(X509Certificate certificate) throws CLMSecurityException {
		return certificate.equals(getCertificateFromTrustStore(certificate.getSubjectX500Principal()));
	}

	/**
     * Method to search a certificate in the truststore.
     *
     * @param principal certificate owner
     * @return the certificate of the truststore whose owner is equal to given owner, <code>null</code> if none
     * @throws CLMSecurityException if a keystore error occurred when searching for certificates
     */
    private X509Certificate getCertificateFromTrustStore(X500Principal principal) throws CLMSecurityException {
        X509Certificate result=null;
		try {
            Enumeration<String> aliases = this.keystore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // The first alias whose subject matches wins, in the keystore's enumeration order.
                // A second entry with the same subject is never compared.
                X509Certificate entity = (X509Certificate) this.keystore.getCertificate(alias);
                if (entity.getSubjectX500Principal().equals(principal)) {
                    result= entity;
					break;
                }
            }
          
        } catch (KeyStoreException e) {
            log.error(e.getMessage(), e);
            // Keystore failures carry SEC_CERT_001, which callServerOCSPBouncy passes through
            // unchanged.
            throw new CLMSecurityException(SEC_CERT_001, e, e.getMessage());
        }
		
		return result;
    }

	/**
     * Method which queries the OCSP response server to check the validity of the
     * certificate.
     *
     * @param certificate        object to check
     * @param certificateIssuer Certificate object of the issuer of the certificate
     * @throws CLMSecurityException OCSP error
     */
    private void callServerOCSPBouncy(X509Certificate certificate, X509Certificate certificateIssuer)
        throws CLMSecurityException {
		try {
            // The URL is resolved before the request is built, so a certificate without an OCSP
            // access location fails without any network traffic.
            String ocspUrl = getOcspServerUrl(certificate);
            
            
          
           OCSPReq ocspReq = generateOCSPRequest(certificate, certificateIssuer);
    
            OCSPResp ocspResp = getOCSPResponse(ocspReq, ocspUrl);
            // Any non-successful responder status fails the check immediately. There is no retry.
            if (ocspResp.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new CLMSecurityException(SEC_CERT_OSCP_ERROR);
            }
            BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResp.getResponseObject();
    
            SingleResp[] responses = (basicResponse == null) ? null : basicResponse.getResponses();
            // Only the first single response is read, because the request carries exactly one
            // certificate ID.
            SingleResp resp = (responses == null) ? null : responses[0];
            // The status is trusted only if the signer checks out and the CertID matches the one
            // sent. Otherwise the answer could concern another certificate.
            if (resp != null && isSignedByIssuer(basicResponse, certificateIssuer)
                    && resp.getCertID().equals(ocspReq.getRequestList()[0].getCertID())) {
                CertificateStatus certificateStatus = resp.getCertStatus();
                checkRevocationStatus(certificateStatus);
            } else {
                throw new CLMSecurityException(SEC_CERT_OSCP_ERROR);
            }
		} catch (CLMSecurityException e) {
			// SEC_CERT_001 (revoked, unknown, bad signature, keystore error) is kept as is. Every
			// other code, such as no responder URL or a transport failure, collapses to
			// SEC_CERT_OSCP_ERROR. Callers can thus tell a certificate problem from a responder
			// problem.
			throw SEC_CERT_001.equals(e.getCode()) ? e : new CLMSecurityException(SEC_CERT_OSCP_ERROR);
		} catch (OCSPException | OperatorCreationException e) {
			throw new CLMSecurityException(SEC_CERT_OSCP_ERROR);
		} catch (CertificateException e) {
			// An encoding error on the issuer is reported as a certificate failure, not a
			// responder failure.
			throw new CLMSecurityException(SEC_CERT_001,"certificate validation error : invalid signature");
		}
    }

	/**
     * Check that the OCSP response is signed by the issuer of the certificate, or by a
     * responder certificate that the issuer signed for OCSP signing.
     *
     * @param response          the OCSP response
     * @param certificateIssuer Certificate object of the issuer of the certificate
     * @return <code>true</code> if the signature of the response is verified
     * @throws CertificateEncodingException Certificate encoding error
     */
    private boolean isSignedByIssuer(BasicOCSPResp response, X509Certificate certificateIssuer)
        throws CertificateEncodingException {
        // Two signers are accepted: the issuer itself, or an embedded responder certificate that
        // has the OCSP signing purpose and was signed by the issuer.
        X509CertificateHolder issuer = new JcaX509CertificateHolder(certificateIssuer);
        if (isSignedBy(response, issuer, issuer)) {
            return true;
        }
        // With no embedded certificates the loop does nothing and the result is false.
        for (X509CertificateHolder responder : response.getCerts()) {
            ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
            if (usage != null && usage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                    && isSignedBy(response, responder, issuer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When responder and issuer are the same object, the chain step is skipped. Otherwise the
     * issuer's key must verify the responder certificate before the responder's key verifies the
     * response. Any verification exception counts as "not signed".
     */
    private boolean isSignedBy(BasicOCSPResp response, X509CertificateHolder responder, X509CertificateHolder issuer) {
        try {
            JcaContentVerifierProviderBuilder verifier = new JcaContentVerifierProviderBuilder();
            return (responder == issuer || responder.isSignatureValid(verifier.build(issuer)))
                    && response.isSignatureValid(verifier.build(responder));
        } catch (OperatorCreationException | CertificateException | CertException | OCSPException e) {
            return false;
        }
    }

	/**
     * Get the OCSP server URL from the Certificate.
     *
     * @param certificate Certificate from which we need the OCSP responder URL
     * @return The OCSP server URL
     * @throws CLMSecurityException If extracting the URL has failed
     */
    protected String getOcspServerUrl(final X509Certificate certificate) throws CLMSecurityException {
        final ASN1Primitive obj = this.getAuthorityInfoExtensionValue(certificate);
        if (null == obj) {
            // A certificate without an Authority Information Access extension cannot be checked
            // online.
            throw new CLMSecurityException(SEC_CERT_OSCP_ERROR);
        }
        final AuthorityInformationAccess authorityInformationAccess = AuthorityInformationAccess.getInstance(obj);
        final AccessDescription ocspAccessDescription = this.getOcspAccessDescription(authorityInformationAccess);
    
        
        if(ocspAccessDescription!=null) {
         	// The URI is an IA5String under an implicit context tag, hence false. The filter in
         	// getOcspAccessDescription guarantees that tag. The result may be null, in which case
         	// the default responder is used.
         	return extractHttpUrl(ASN1IA5String.getInstance((ASN1TaggedObject)ocspAccessDescription.getAccessLocation().toASN1Primitive(), false).getString());
        	}
        else
        	throw new CLMSecurityException(SEC_CERT_OSCP_ERROR);
    
    
    }
 
    private ASN1Primitive getAuthorityInfoExtensionValue(final X509Certificate certificate) {
        try {
            // getExtensionValue returns the DER OCTET STRING wrapping the extension. Two reads are
            // needed: first the outer octet string, then the inner AIA sequence.
            final byte[] value = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
            if (null == value) {
                return null;
            }
            final ASN1OctetString oct = (ASN1OctetString) new ASN1InputStream(new ByteArrayInputStream(value)).readObject();
            return new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject();
        } catch (final IOException e) {
            // Unparsable extension data is treated like a missing extension.
            log.warn("Failed to get AuthorityInfo extension : {}", e.getMessage());
            return null;
        }
    }
    
 
  
    /**
     * Returns the first OCSP entry in URI form. Other name forms are skipped, and null means none
     * was found.
     */
    private AccessDescription getOcspAccessDescription(final AuthorityInformationAccess authorityInformationAccess) {
        return Arrays.stream(authorityInformationAccess.getAccessDescriptions())
        		.filter(ad -> ad.getAccessMethod().equals(X509ObjectIdentifiers.ocspAccessMethod))
                .filter(ad -> ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier)
                .findFirst().orElse(null);
    }
    
 
    private String extractHttpUrl(String accessLocation) {
        // An optional "URIName:" prefix is allowed. The capture runs from the first "http" (so
        // https too) up to the next whitespace. A bare URI with no spaces comes back unchanged.
        String regex = "(?:URIName:\\s*)?(http[^\\s]+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(accessLocation);
 
        if (matcher.find()) {
            return matcher.group(1);
        }
 
        return null;
    }
    
    
    
    
  
	/**
     * Request generator.
     *
     * @param certificate        Certificate to check
     * @param certificateIssuer Certificate object of the signer of the certificate
     * @return OCSPReq object
     * @throws OCSPException                   Means :
     *                                         <ul>
     *                                         <li>problem creating ID</li>
     *                                         <li>problem creating request</li>
     *                                         </ul>
     * @throws CertificateEncodingException    Certificate encoding error
     * @throws OperatorCreationException       probleme avec la creation du digest
     */
	protected OCSPReq generateOCSPRequest(X509Certificate certificate, X509Certificate certificateIssuer)
			throws OCSPException, CertificateEncodingException, OperatorCreationException {

		// addProvider does nothing when a provider of the same name is already installed, so
		// repeated calls add nothing.
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new BouncyCastlePQCProvider());
		DigestCalculatorProvider calculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
		// The CertID hashes the issuer name and key with SHA-1. The response's CertID must use the
		// same algorithm for the equality test in callServerOCSPBouncy to pass.
		DigestCalculator calculator = calculatorProvider.get(CertificateID.HASH_SHA1);
		CertificateID certificateID = new CertificateID(calculator, new JcaX509CertificateHolder(certificateIssuer),
				certificate.getSerialNumber());

		OCSPReqBuilder ocspReqBuilder = new OCSPReqBuilder();
		// Exactly one certificate ID per request. callServerOCSPBouncy reads index 0 of both the
		// request and the response lists.
		ocspReqBuilder.addRequest(certificateID);

		return ocspReqBuilder.build();

		
	}
    
    /**
     * Check the certificate status and throw the relevant CLMSecurityException when
     * the certificate was revoked or unknown.
     *
     * @param certificateStatus certificate status to check
     * @throws CLMSecurityException an exception which give more details about the case in question
     */
    private void checkRevocationStatus(final CertificateStatus certificateStatus ) throws CLMSecurityException {
        // In Bouncy Castle GOOD is the null constant, so identity comparison is what matches it.
        if (certificateStatus == CertificateStatus.GOOD) {
        	log.info("Certificat valid\u00e9");
        } else if (certificateStatus instanceof UnknownStatus) {
            throw new CLMSecurityException(SEC_CERT_001, "Status certificate unknown");
        } else if (certificateStatus instanceof RevokedStatus) {
            throw new CLMSecurityException(SEC_CERT_001, "Certificate revoked");
        }
    }
  

	/**
     * Execute an HTTP request in order to get
     * {@link org.bouncycastle.cert.ocsp.OCSPResp}.
     *
     * @param req          the built request Object to check a certificate
     * @param ocspServerURL URL of the OCSP Server, the default server is used if null
     * @return OCSP response object
     * @throws CLMSecurityException Means a problem occurred during the query of the OCSP
     *                       server
     */
    protected OCSPResp getOCSPResponse(OCSPReq req, String ocspServerURL) throws CLMSecurityException {

        try {
            if (ocspServerURL == null) {
            	ocspServerURL = OCSP_SERVER_URL_DEFAULT;
            }
            // Going through URI rejects malformed strings with URISyntaxException, which maps to
            // the same error as network failures.
            URL url = new URI(ocspServerURL).toURL();
            HttpURLConnection con = (HttpURLConnection) url.openConnection(ProxyManager.getHttpsProxy());
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            con.setRequestProperty("Accept", "application/ocsp-response");
            // Connect gets 1 s and each read gets 5 s. A timeout surfaces as an IOException.
            con.setConnectTimeout(CONNECT_TIME_OUT);
            con.setReadTimeout(READ_TIME_OUT);
            // Enabling output makes HttpURLConnection send a POST whose body is the DER-encoded
            // request.
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(req.getEncoded());
            }
            // An HTTP error status makes getInputStream throw IOException, handled below.
            try (InputStream in = con.getInputStream()) {
                return new OCSPResp(in);
            }
        } catch (IOException | URISyntaxException e) {
            throw new CLMSecurityException("Cannot get ocspResponse");
        }
    }
	

}
