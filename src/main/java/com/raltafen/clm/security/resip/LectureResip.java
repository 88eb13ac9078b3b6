package com.raltafen.clm.security.resip;

import com.raltafen.clm.security.CLMSecurityException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import jakarta.xml.bind.JAXB;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A single enum constant gives one shared instance, so the parser, the XPath object, the port and
 * the last response are shared by every caller.
 */
public enum LectureResip {

	INSTANCE;

	private static final String RESIP_URL = "http://127.0.0.1:%s/localLaunch?exe=%s";
	/**
	 * This is the default port. ResipClientConfig replaces it through setPort with the reader
	 * configuration's HTTP port before it calls getDaemonId.
	 */
	private String port = "8083";


	private static final Logger LOGGER = Logger.getLogger(LectureResip.class);
	/**
	 * Produces the eight-digit year-month-day string that the card commands send as
	 * dateConsultation.
	 */
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");
	private DocumentBuilder builder;
	private XPath xpath;
	/**
	 * Holds the last successfully parsed reply. Each successful callResip replaces it, and
	 * lireChamp and getDaemonId query it.
	 */
	private Document doc;
	
	/**
	 * Manual check: queries the service id, then prints the professional card result and the
	 * Vitale card to standard output as XML.
	 */
	public static void main(String[] args) throws Exception {
		INSTANCE.getDaemonId();
		JAXB.marshal(INSTANCE.lecturePS(), System.out);
		JAXB.marshal(INSTANCE.lectureVitale(), System.out);
	}

	private LectureResip() {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// If the factory rejects one of these features, the exception is swallowed and the
		// features after it in this block are not set.
		try {
			//pas de résolution d'entités externes
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			//nop.
		}
		// If creation fails, builder is left null, and callResip depends on it to parse every
		// reply.
		try {
			builder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			//nop.
		}	
		XPathFactory xPathFactory = XPathFactory.newInstance();
		xpath = xPathFactory.newXPath();
	}
	
	/**
	 * @return le code RPPS
	 */
	public String lecturePS() {
		// Uses canal 1 and lecteur 1.
		return lecturePS(1,1);
	}
	
	/**
	 * @param canal
	 * @param lecteur
	 * @return le code RPPS
	 */
	public String lecturePS(int canal, int lecteur) {
		try {
			// The command's own & separators become query parameters of the local URL. For
			// example, canal 1 and lecteur 1 yield
			// exe=SSV.lectureCartePS&canal=1&lecteur=1&codePorteur=1234&dateConsultation=<today>.
			callResip(String.format("SSV.lectureCartePS&canal=%d&lecteur=%d&codePorteur=1234&dateConsultation=%s",
					canal,
					lecteur,
					SDF.format(new Date())));
			// The result is field 02 followed by field 03 of group 1. A field missing from the
			// reply evaluates to an empty string under XPath string conversion.
			String type     = lireChamp("1","02");
			String id       = lireChamp("1","03");
			return type  + id;
		} catch (CLMSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @return l'identifiant de facturation
	 */
	public String lectureIdentifiantFacturation() {
		return lectureIdentifiantFacturation(1,1);
	}

	/**
	 * @param canal
	 * @param lecteur
	 * @return l'identifiant de facturation
	 */
	public String lectureIdentifiantFacturation(int canal, int lecteur) {
		try {
			// This sends the same card command as lecturePS; only the fields taken afterwards
			// differ.
			callResip(String.format("SSV.lectureCartePS&canal=%d&lecteur=%d&codePorteur=1234&dateConsultation=%s",
					canal,
					lecteur,
					SDF.format(new Date())));
			// The result is field 10 followed by field 11 of group 2, read from the document just
			// stored.
			String value    = lireChamp("2","10");
			String cle      = lireChamp("2","11");
			return value  + cle;
		} catch (CLMSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * @return La carte vitale
	 */
	public Vitale lectureVitale() throws CLMSecurityException {
		// Uses canal 1 and lecteur 1.
		return lectureVitale(1,1);
	}
	
	/**
	 * @param canal
	 * @param lecteur
	 * @return la carte vitale
	 */
	public Vitale lectureVitale(int canal, int lecteur) throws CLMSecurityException {
		// Here failures propagate as CLMSecurityException instead of turning into a null result.
		callResip(String.format("SSV.lectureCarteVitale&canal=%d&lecteur=%d&codePorteur=1234&dateConsultation=%s",
				canal,
				lecteur,
				SDF.format(new Date())));
		// The fields are assigned directly because Vitale is nested in this class. rangNaissance
		// is not filled here and stays null.
		Vitale assure = new Vitale();
		assure.matricule             = lireChamp("101","08");
		assure.matriculeCle          = lireChamp("101","09");
		assure.assureNomFamille      = lireChamp("104","12");
		assure.assurePrenom          = lireChamp("104","14");
		assure.assureDateNai         = lireChamp("104","1D");
		assure.assureQualite         = lireChamp("104","1F");
		assure.centre                = lireChamp("101","0C");
		assure.organisme             = lireChamp("101","0B");
		assure.regime                = lireChamp("101","0A");
		assure.numSerie              = lireChamp("101","02");
		assure.nirCertifie           = lireChamp("104","09");
		assure.nirCertifieCle        = lireChamp("104","10");
		assure.nirCertifieDate       = lireChamp("104","11");
		// toString shows only non-null fields and leaves out the three nirCertifie fields.
		LOGGER.debug("Contenu de la carte vitale : " + assure.toString());
		return assure;
	}
	
	/**
	 * Appel de Resip
	 * 
	 * @param method
	 */
	private void callResip(String method) throws CLMSecurityException {
		// The doc field is assigned only after a successful parse, so a failed call leaves the
		// previous reply in place for any later lireChamp.
		try {
			String resipUrl = createResipURL(method);
			LOGGER.debug("RESIP url : " + resipUrl);
			URL url = new URL(resipUrl);  
			URLConnection connection = url.openConnection();

			String inputLine;
			StringBuilder sb = new StringBuilder();
			try (BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream()))) {
				// readLine drops line breaks and they are not re-added, so the parser sees the
				// reply joined into a single line.
				while ((inputLine = in.readLine()) != null) {
				    sb.append(inputLine);
				}
			}
	
			String response = sb.toString();
			LOGGER.debug(response);

			// Parsing uses the shared builder. All three checked failures below are wrapped with
			// the same message and cause.
			this.doc = builder.parse(new ByteArrayInputStream(response.getBytes()));
		} catch (MalformedURLException e) {
			throw new CLMSecurityException(e.getMessage(), e);
		} catch (IOException e) {
			throw new CLMSecurityException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new CLMSecurityException(e.getMessage(), e);
		}
	}
	
	private String createResipURL(String method) {
		return String.format(RESIP_URL, port, method);
	}
	
	/**
	 * @param groupe
	 * @param champ
	 * @return la valeur du champ
	 */
	private String lireChamp(String groupe, String champ) {
		try {
			// Example: groupe 101 and champ 08 give
			// //stream/groupe[@id='101']/champ[@id='08']/text(). Ids are inserted unescaped inside
			// single quotes, so they must not contain a quote. No match yields an empty string.
			return (String) xpath.evaluate("//stream/groupe[@id='"+groupe+"']/champ[@id='"+champ+"']/text()", 
				this.doc, 
				XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			// An invalid expression is logged and returned as null rather than thrown.
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}
		
	/**
	 * Récupère l'identifiant du démon resip en appelant le serveur Http local.
	 * 
	 * @return l'identifiant du démons resip
	 */
	public String getDaemonId() throws CLMSecurityException {
		try {
			// The getId reply carries serialNumber directly under stream; if it is absent, the
			// result is an empty string. XPath errors are rethrown wrapped, unlike in lireChamp.
			callResip("getId");
			return (String) xpath.evaluate("//stream/serialNumber/text()", 
					this.doc, 
					XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			throw new CLMSecurityException(e.getMessage(), e);
		}
	}


	/**
	 * Plain holder for the card values as strings, copied as read from the reply without
	 * conversion.
	 */
	public static class Vitale {
		private String matricule;
		private String matriculeCle;
		private String assureNomFamille;
		private String assurePrenom;
		private String assureDateNai;
		private String assureQualite;
		private String centre;
		private String organisme;
		private String regime;
		private String numSerie;
		private String nirCertifie;
		private String nirCertifieCle;
		private String nirCertifieDate;
		/**
		 * Only its setter fills this field; lectureVitale leaves it null.
		 */
		private String rangNaissance;
		
		public Vitale() {
			super();
		}

		public String getAssureNomFamille() {
			return assureNomFamille;
		}

		public void setAssureNomFamille(String assureNomFamille) {
			this.assureNomFamille = assureNomFamille;
		}

		public String getAssurePrenom() {
			return assurePrenom;
		}

		public void setAssurePrenom(String assurePrenom) {
			this.assurePrenom = assurePrenom;
		}

		public String getAssureDateNai() {
			return assureDateNai;
		}

		public void setAssureDateNai(String assureDateNai) {
			this.assureDateNai = assureDateNai;
		}

		public String getAssureQualite() {
			return assureQualite;
		}

		public void setAssureQualite(String assureQualite) {
			this.assureQualite = assureQualite;
		}

		public String getMatriculeCle() {
			return matriculeCle;
		}

		public void setMatriculeCle(String matriculeCle) {
			this.matriculeCle = matriculeCle;
		}

		public String getMatricule() {
			return matricule;
		}

		public void setMatricule(String matricule) {
			this.matricule = matricule;
		}

		public String getCentre() {
			return centre;
		}

		public void setCentre(String centre) {
			this.centre = centre;
		}

		public String getOrganisme() {
			return organisme;
		}

		public void setOrganisme(String organisme) {
			this.organisme = organisme;
		}

		public String getRegime() {
			return regime;
		}

		public void setRegime(String regime) {
			this.regime = regime;
		}

		public String getNumSerie() {
			return numSerie;
		}

		public void setNumSerie(String numSerie) {
			this.numSerie = numSerie;
		}

		public String getRangNaissance() {
			return rangNaissance;
		}

		public void setRangNaissance(String rangNaissance) {
			this.rangNaissance = rangNaissance;
		}

		@Override
		public String toString() {
			// Every non-null field adds name=value plus ", " except rangNaissance. For example,
			// with only matricule X set, the output is "Vitale [matricule=X, ]".
			StringBuilder builder = new StringBuilder();
			builder.append("Vitale [");
			if (matricule != null) {
				builder.append("matricule=").append(matricule).append(", ");
			}
			if (matriculeCle != null) {
				builder.append("matriculeCle=").append(matriculeCle).append(", ");
			}
			if (assureNomFamille != null) {
				builder.append("assureNomFamille=").append(assureNomFamille).append(", ");
			}
			if (assurePrenom != null) {
				builder.append("assurePrenom=").append(assurePrenom).append(", ");
			}
			if (assureDateNai != null) {
				builder.append("assureDateNai=").append(assureDateNai).append(", ");
			}
			if (assureQualite != null) {
				builder.append("assureQualite=").append(assureQualite).append(", ");
			}
			if (centre != null) {
				builder.append("centre=").append(centre).append(", ");
			}
			if (organisme != null) {
				builder.append("organisme=").append(organisme).append(", ");
			}
			if (regime != null) {
				builder.append("regime=").append(regime).append(", ");
			}
			if (numSerie != null) {
				builder.append("numSerie=").append(numSerie).append(", ");
			}
			if (rangNaissance != null) {
				builder.append("rangNaissance=").append(rangNaissance);
			}
			builder.append("]");
			return builder.toString();
		}

		public String getNirCertifie() {
			return nirCertifie;
		}

		public void setNirCertifie(String nirCertifie) {
			this.nirCertifie = nirCertifie;
		}

		public String getNirCertifieCle() {
			return nirCertifieCle;
		}

		public void setNirCertifieCle(String nirCertifieCle) {
			this.nirCertifieCle = nirCertifieCle;
		}

		public String getNirCertifieDate() {
			return nirCertifieDate;
		}

		public void setNirCertifieDate(String nirCertifieDate) {
			this.nirCertifieDate = nirCertifieDate;
		}
	}

	public String getPort() {
		return port;
	}

	/**
	 * Affects only URLs built by later calls. Because the instance is a singleton, the change
	 * applies to every caller.
	 */
	public void setPort(String port) {
		this.port = port;
	}

}
