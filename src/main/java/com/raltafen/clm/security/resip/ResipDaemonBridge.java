/*
 * Turns XML request strings into calls on the card front-ends and returns XML replies.
 * clmGenericCall builds the static CPS and Vitale front-ends the first time it runs, then
 * unmarshals the request into a DaemonInput. It sets the static CryptoLibWrapper's error display
 * mode, reader resource and PIN, and dispatches on the requested function to one handler. Each
 * handler wraps its front-end or CryptoLibWrapper call in a typed response carrying OK, or KO with
 * error code, label and stack trace, and marshals it with JAXB. The reader configuration is reread
 * from lecteurSV.xml on every call.
 */
package com.raltafen.clm.security.resip;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.UnsignedCardException;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.remote.HandshakeData;
import com.raltafen.clm.security.remote.PAOSData;
import com.raltafen.clm.security.remote.SAMLData;
import com.raltafen.clm.security.remote.XadesData;
import com.raltafen.clm.security.resip.utils.ResipSerializer;
import com.raltafen.clm.tools.assertion.TSNAssertionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.List;
import java.util.Properties;

import jakarta.xml.bind.JAXB;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ResipDaemonBridge {

	/**
	 * log4j logger for this class
	 */
	private static final Logger LOGGER = Logger
			.getLogger(ResipDaemonBridge.class);

	/**
	 * Static, so one instance serves every bridge object; it stays null until initBridge succeeds,
	 * and the handlers dereference it without checking.
	 */
	private static CPSFrontEnd cpsFrontEnd;

	private static VitaleFrontEnd vitaleFrontEnd;

	/**
	 * Set to true only after both front-ends exist; if initBridge throws, it stays false and the
	 * next call tries again.
	 */
	private static boolean initialized = false;

	/**
	 * Verifie l'installation de MICA et de la cryptolib puis cree les front-ends
	 */
	private void initBridge() throws Exception {
		LOGGER.debug("initBridge()");
		// Both checks run before any front-end is created, so InstallException can report which of
		// the two installations is missing.
		boolean micaInstalled = VitaleFrontEnd.isMicaInstalled();
		boolean cryptoInstalled = CPSFrontEnd.isCryptoInstalled();

		if (micaInstalled && cryptoInstalled){
			vitaleFrontEnd = new VitaleFrontEnd();
			cpsFrontEnd = new CPSFrontEnd();
			initialized = true;
		}else {
			// This exception reaches clmGenericCall's catch and becomes a KO DaemonResponse.
			throw new InstallException(micaInstalled, cryptoInstalled);
		}
	}


	/**
	 * Returns an XML response for the requested function, or null when the function reaches the
	 * default branch. Any exception that escapes initialization, parsing, reader configuration or
	 * a handler becomes a KO DaemonResponse.
	 */
	@SuppressWarnings("deprecation")
	public String clmGenericCall(String buffer) {
		try {
			if(!initialized){
				initBridge();
			}

			// Masks each pinCode element before logging, so "<pinCode>abcd</pinCode>" is logged as
			// "<pinCode>****</pinCode>".
			LOGGER.debug("Buffer : \n " + buffer.replaceAll("<pinCode>[^<]*</pinCode>", "<pinCode>****</pinCode>"));

			//lecture de l'input de l'appel
			DaemonInput daemonInput = JAXB.unmarshal(new StringReader(buffer), DaemonInput.class);
			LOGGER.debug("GetCpsFrameEnabled : "+daemonInput.getCpsFrameEnabled());

			// A missing flag counts as enabled, so a request that omits cpsFrameEnabled gets
			// DISPLAY_ALL_ERRORS.
			if (daemonInput.getCpsFrameEnabled()==null || daemonInput.getCpsFrameEnabled()) {
				//activer les messages et exceptions pour les cartes CpS
				CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
			} else {
				//ne rien afficher pour les cartes CpS
				CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_NO_ERRORS);
			}

			// Readers from the configuration take precedence over the request's cpsResource. Index
			// 0 is the CPS reader and index 1 the Vitale reader, and the same array is passed on
			// to checkCard and checkVitale.
			String[] lecteurs = lireConfigurationLecteurs();

			if (lecteurs!=null) {
				//utiliser les lecteurs de la config xml
				CryptoLibWrapper.setResource(lecteurs[0]);
			} else if (StringUtils.isNotEmpty(daemonInput.getCpsResource())) {
				//ou utiliser celui specifique ?
				CryptoLibWrapper.setResource(daemonInput.getCpsResource());
			}

			// The PIN is pushed to the wrapper only when the request carries one.
			if(daemonInput.getPinCode()!=null){
				// transmission du code pin a la cryptolib
				LOGGER.debug("using pin code");
				CryptoLibWrapper.setPin(daemonInput.getPinCode());
			}

			LOGGER.debug("executing "+daemonInput.getFunction());
			//aiguillage des traitement en fonction du appel
			switch (daemonInput.getFunction()) {
				case INIT:
					return init();
				case ASSERTION:
					return createSAMLAssertion(daemonInput.getArgs());
				case TSN_ASSERTION:
					return createTSNAssertion(daemonInput.getArgs());
				case CHECK:
					return checkCard(daemonInput.getArgs(), lecteurs);
				case STATE:
					return getState();
				case XADES:
					return signXades(daemonInput.getArgs());
				case HANDSHAKE:
					return signHandshake(daemonInput.getArgs());
				case PAOS:
					return paos(daemonInput.getArgs());
				case SIGN:
					return signature(daemonInput.getArgs());
				case MICA:
					return checkVitale(daemonInput.getArgs(), lecteurs);
				// An unmatched function returns null here rather than an XML response.
				default:
					return null;
			}
		}
		catch (Exception e) {
			DaemonResponse response = new DaemonResponse();
			response.setStatus("KO");
			// Only CLMSecurityException carries a code; any other exception leaves errorCode null.
			response.setErrorCode(e instanceof CLMSecurityException ? ((CLMSecurityException) e).getCode() : null);
			response.setErrorLabel(e.getMessage());
			response.setStack(stackToString(e));

			StringWriter sw = new StringWriter();
			JAXB.marshal(response, sw);
			return sw.toString();
		}
	}

	/**
	 * Prints the exception's stack trace into a string; returns null if printing itself fails.
	 */
	private String stackToString(Exception e){
		try {
			StringWriter sw = new StringWriter();
			PrintWriter s = new PrintWriter(sw);
			e.printStackTrace(s);
			return sw.toString();
		} catch(Exception e1){
			return null;
		}
	}

	/**
	 * Mode "2" : lecteurs lus dans lecteurs.properties ; mode "1" : detection
	 * du lecteur CPS et d'un second lecteur pour la carte Vitale.
	 */
	private String[] lireConfigurationLecteurs() throws CryptoLibException, IOException, CLMSecurityException {
		LOGGER.debug("Lire configuration lecteurs RESIP");
		String[] lecteurs = null;

		ResipLecteurConfig lc;
		// The file is opened relative to the working directory on each call; a missing or
		// unreadable file throws up to clmGenericCall, which answers KO.
		try (FileInputStream in = new FileInputStream("lecteurSV.xml")) {
			lc = JAXB.unmarshal(in, ResipLecteurConfig.class);
		}
		LOGGER.debug("mode lecteur : " + lc.getConfiguration().modeLecteur);

		// In mode "2", a missing lecteurs.properties leaves the result null, so clmGenericCall
		// falls back to the request's cpsResource.
		if ("2".equals(lc.getConfiguration().modeLecteur)) {
			File propFile = new File("lecteurs.properties");
			if(propFile.exists()){

				lecteurs = new String[2];

				Properties prop = new Properties();

				try (FileInputStream fis = new FileInputStream(propFile)) {
					prop.load(fis);
				}

				// Both keys must be present or the call fails with SEC_DAEMON_004; the values are
				// trimmed before use.
				if (prop.getProperty("lecteurCPS") == null || prop.getProperty("lecteurVitale") == null) {
					throw new CLMSecurityException("SEC_DAEMON_004", "lecteurCPS ou lecteurVitale absent de lecteurs.properties");
				}
				lecteurs[0] = prop.getProperty("lecteurCPS").trim();
				lecteurs[1] = prop.getProperty("lecteurVitale").trim();
			}
		} else if ("1".equals(lc.getConfiguration().modeLecteur)) {
			// Mode "1" needs at least two readers and exactly one reader that getResources(true)
			// reports as holding a CPS card.
			List<String> resources = CryptoLibWrapper.getResources();
			if (resources.size()<2) {
				throw new CLMSecurityException("SEC_DAEMON_004", "Il y a moins de deux lecteurs branchés !");
			}

			List<String> resourcesCPS = CryptoLibWrapper.getResources(true);
			if (resourcesCPS.size()==0) {
				throw new CLMSecurityException("SEC_DAEMON_004", "Aucune carte CPS trouvée !");
			} else if (resourcesCPS.size()>1) {
				throw new CLMSecurityException("SEC_DAEMON_004", "Plusieurs cartes CPS trouvées !");
			}
			lecteurs = new String[2];

			lecteurs[0] = resourcesCPS.get(0).trim();

			// The Vitale reader is the first listed reader not in the CPS list. Example: readers
			// [A, B, C] with CPS list [B] gives [B, A].
			for(String resource : resources) {
				if (!resourcesCPS.contains(resource)) {
					lecteurs[1] = resource.trim();
					break;
				}
			}
		}
		// Any mode other than "1" or "2" reaches this point with null.
		LOGGER.debug("Ressources trouvées : "+lecteurs);
		return lecteurs;
	}

	/**
	 * Reads the card and keystore first; the card and keystore info are read from cpsFrontEnd only
	 * after that step.
	 */
	private String init() {
		InitResponse response = new InitResponse();

		try {
			LOGGER.debug("init");
			cpsFrontEnd.readCardAndKeystore();
			response.setCpsCard(cpsFrontEnd.getCpsCard());
			response.setKeyStoreInfo(ResipSerializer.serialize(cpsFrontEnd.getKeyStoreInfo()));
			response.setStatus("OK");
		} catch (CLMSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorCode(e.getCode());
			response.setErrorLabel(e.getMessage());
		} catch (UnsignedCardException e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorCode(e.getCode());
			response.setErrorLabel(e.getMessage());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorLabel(e.getMessage());
		}

		StringWriter sw = new StringWriter();
		JAXB.marshal(response, sw);
		return sw.toString();
	}

	private String createSAMLAssertion(List<String> args) {
		AssertionResponse response = new AssertionResponse();

		try {
			// The first argument is optional; null is passed when args is null or empty.
			SAMLData samlData = cpsFrontEnd.createAssertion(args!=null && args.size()>0?args.get(0):null);
			response.setSamlData(ResipSerializer.serialize(samlData));
			response.setStatus("OK");
		} catch (CLMSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorCode(e.getCode());
			response.setErrorLabel(e.getMessage());
		} catch (UnsignedCardException e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorCode(e.getCode());
			response.setErrorLabel(e.getMessage());
		} catch (Exception e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorLabel(e.getMessage());
		}

		StringWriter sw = new StringWriter();
		JAXB.marshal(response, sw);
		return sw.toString();
	}

	private String signXades(List<String> args) {
		LOGGER.debug("signXades");
		XadesResponse response = new XadesResponse();

		try {
			// The first argument is required. Null or empty args throw inside the try and come
			// back as KO with no error code.
			XadesData xadesData = ResipSerializer.deserialize(args.get(0), XadesData.class);
			response.setSignature(cpsFrontEnd.signXades(xadesData));
			response.setStatus("OK");
		} catch (CLMSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			response.setStack(stackToString(e));
			response.setErrorLabel(e.getMessage());
			response.setErrorCode(e.getCode());
			response.setStatus("KO");
		} catch (UnsignedCardException e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorCode(e.getCode());
			response.setErrorLabel(e.getMessage());
		} catch (Exception e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorLabel(e.getMessage());
		}

		StringWriter sw = new StringWriter();
		JAXB.marshal(response, sw);
		return sw.toString();
	}

	private String signHandshake(List<String> args) {
		LOGGER.debug("signHandshake");
		HandshakeResponse response = new HandshakeResponse();

		try {
			HandshakeData handshakeData = ResipSerializer.deserialize(args.get(0), HandshakeData.class);
			// The optional second argument is a serialized SecureRandom, and the optional third is
			// a protocol version name.
			String protocolVersionName = null;
			SecureRandom secRandom = null;
			if (args.size()>1) {
				secRandom = ResipSerializer.deserialize(args.get(1), SecureRandom.class);
			}
			if(args.size()>2){
				protocolVersionName = args.get(2);
			}
			// Only whether the name is blank matters. Any non-blank value selects SHA256WithRSA
			// with the deserialized random, which may be null. Two arguments leave the name null,
			// so signHandshake is used and the random is ignored.
			if(StringUtils.isNotBlank(protocolVersionName)){
				response.setSignature(cpsFrontEnd.signHandshakeWithAlgorithm(handshakeData,"SHA256WithRSA",secRandom));
			}else{
				response.setSignature(cpsFrontEnd.signHandshake(handshakeData));
			}
			response.setStatus("OK");
		} catch (CLMSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			response.setErrorLabel(e.getMessage());
			response.setErrorCode(e.getCode());
			response.setStatus("KO");
			response.setStack(stackToString(e));
		} catch (UnsignedCardException e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorCode(e.getCode());
			response.setErrorLabel(e.getMessage());
		} catch (Exception e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorLabel(e.getMessage());
		}

		StringWriter sw = new StringWriter();
		JAXB.marshal(response, sw);
		return sw.toString();
	}

	/**
	 * The CPS check result and card are always filled first. The Vitale check runs only when a
	 * serial number is given.
	 */
	private String checkCard(List<String> args, String[] lecteurs) {
		CheckResponse response = new CheckResponse();

		try {
			response.setResult(cpsFrontEnd.checkCard());
			response.setCpsCard(CryptoLibWrapper.getCPSCard());
			if (args!=null && args.size()>0) {
				String numSerie = args.get(0);
				String resourceVitale = null;
				// The Vitale reader comes from the configured readers, otherwise from the second
				// argument, otherwise null.
				if (lecteurs!=null) {
					resourceVitale = lecteurs[1];
				} else if (args.size()>1) {
					resourceVitale = args.get(1);
				}

				// The check returns nothing that is stored; it can only fail by throwing, which
				// turns the response KO.
				vitaleFrontEnd.checkVitaleCard(numSerie, resourceVitale);
			}
			response.setStatus("OK");
		} catch (CLMSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			response.setErrorLabel(e.getMessage());
			response.setErrorCode(e.getCode());
			response.setStatus("KO");
			response.setStack(stackToString(e));
		} catch (Exception e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorLabel(e.getMessage());
		}

		StringWriter sw = new StringWriter();
		JAXB.marshal(response, sw);
		return sw.toString();
	}


	/**
	 * Follows the same Vitale path as checkCard without the CPS check; null or empty args return
	 * OK without checking anything.
	 */
	private String checkVitale(List<String> args, String[] lecteurs) {
		CheckResponse response = new CheckResponse();

		try {
			if (args!=null && args.size()>0) {
				String numSerie = args.get(0);
				String resourceVitale = null;
				if (lecteurs!=null) {
					resourceVitale = lecteurs[1];
				} else if (args.size()>1) {
					resourceVitale = args.get(1);
				}

				vitaleFrontEnd.checkVitaleCard(numSerie, resourceVitale);
			}
			response.setStatus("OK");
		} catch (CLMSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			response.setErrorLabel(e.getMessage());
			response.setErrorCode(e.getCode());
			response.setStatus("KO");
			response.setStack(stackToString(e));
		} catch (Exception e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorLabel(e.getMessage());
		}

		StringWriter sw = new StringWriter();
		JAXB.marshal(response, sw);
		return sw.toString();
	}


	private String signature(List<String> args) {
		LOGGER.debug("signature");
		SignatureResponse response = new SignatureResponse();

		try {
			// Both arguments are required. The data is encoded with the platform default charset,
			// and the signature type is passed through unchanged.
			String datas = args.get(0);
			String typeSignature = args.get(1);
			byte[] sign = CryptoLibWrapper.sign(datas.getBytes(), typeSignature);
			response.setSignature(sign);
			CryptoLibWrapper.getSignatureCertificate().getSerialNumber();
			response.setStatus("OK");
		} catch (UnsignedCardException e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorCode(e.getCode());
			response.setErrorLabel(e.getMessage());
		} catch (CryptoLibException e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorCode(e.getCode());
			response.setErrorLabel(e.getMessage());
		}catch (Exception e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorLabel(e.getMessage());
		}

		StringWriter sw = new StringWriter();
		JAXB.marshal(response, sw);
		return sw.toString();
	}

	private String createTSNAssertion(List<String> args) {
		TSNAssertionResponse response = new TSNAssertionResponse();

		try {
			LOGGER.debug("new TSNAssertionFactory() ");
			// A new factory is created on every call; the user id is the first argument, or null
			// when there are none.
			TSNAssertionFactory tsnAssertionFactory = new TSNAssertionFactory();
			LOGGER.debug("after - new TSNAssertionFactory() ");

			final String userId = (args == null || args.isEmpty()) ? null : args.get(0);

			LOGGER.debug("tsnAssertionFactory : " + tsnAssertionFactory.hashCode());

			final String assertion = tsnAssertionFactory.create(userId);
			response.setAssertion(assertion);

			LOGGER.debug("reponse.getAssertion : " + response.getAssertion());

			response.setStatus("OK");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorLabel(e.getMessage());
		}

		StringWriter sw = new StringWriter();
		JAXB.marshal(response, sw);
		return sw.toString();
	}


	/**
	 * Returns only a status, with no payload from the PAOS exchange.
	 */
	private String paos(List<String> args) {
		LOGGER.debug("paos");
		DaemonResponse response = new DaemonResponse();

		try {
			PAOSData paosData = ResipSerializer.deserialize(args.get(0), PAOSData.class);
			cpsFrontEnd.paos(paosData);
			response.setStatus("OK");
		} catch (CLMSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			response.setErrorLabel(e.getMessage());
			response.setErrorCode(e.getCode());
			response.setStatus("KO");
			response.setStack(stackToString(e));
		} catch (UnsignedCardException e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorCode(e.getCode());
			response.setErrorLabel(e.getMessage());
		} catch (Exception e) {
			response.setStatus("KO");
			response.setStack(stackToString(e));
			response.setErrorLabel(e.getMessage());
		}

		StringWriter sw = new StringWriter();
		JAXB.marshal(response, sw);
		return sw.toString();
	}

	/**
	 * Retrieve state
	 * @return
	 */
	private String getState() {
		LOGGER.debug("getState");
		StateResponse response = new StateResponse();

		// Has no catch block, so an exception here reaches clmGenericCall and becomes a KO
		// DaemonResponse.
		response.setSigned(cpsFrontEnd.isSigned());
		response.setStatus("OK");

		StringWriter sw = new StringWriter();
		JAXB.marshal(response, sw);
		return sw.toString();
	}

}
