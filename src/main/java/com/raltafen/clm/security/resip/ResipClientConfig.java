/*
 * Reads vitale.xml into this class through JAXB, with stream as the root element. It then derives
 * the server URL from the server ip or hostname plus the port. It also resolves a daemon id: first
 * the reader configuration's serial number, which may be an environment variable reference written
 * as %NAME%. Next it tries the local HTTP service through LectureResip, after setting that
 * service's port. Last it falls back to AddressMACInfo. Only load fills the derived fields, so
 * plain unmarshalling leaves them unset.
 */
package com.raltafen.clm.security.resip;

import com.raltafen.clm.security.CLMSecurityRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jakarta.xml.bind.JAXB;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@XmlRootElement(name="stream")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResipClientConfig {

	private static final Logger LOGGER = Logger.getLogger( ResipClientConfig.class );
	private static final String CONFIG_FILE_PATH_MAC = "/Applications/JFSE/Client/vitale.xml";
	private static final String CONFIG_FILE_PATH_WIN = "C:/JFSE/Client/vitale.xml";
	
	
	/**
	 * This is bound from the XML. load overwrites the other three fields after unmarshalling.
	 */
	private Server server;
	private String resipServerURL;
	private String resipRESTServerURL;
	private String resipDaemonId;

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Server {
		String ip;
		String hostname;
		String port;
	}

	public static ResipClientConfig load() {
		return load(null);
	}
	
	public static ResipClientConfig load(String configDirectory) {
		InputStream is = null;
		try {
			is = getConfigFileInputStream(configDirectory);		
			ResipClientConfig config = JAXB.unmarshal(is, ResipClientConfig.class);
			if(config.server.ip!=null && config.server.ip.length()>0) {
				config.resipServerURL = "http://"+config.server.ip+":"+config.server.port;
			} else {
				config.resipServerURL = "http://"+config.server.hostname+":"+config.server.port;
			}
			// The REST URL starts equal to the server URL, and its setter can change it later.
			config.resipRESTServerURL = config.resipServerURL;

			config.resipDaemonId = readDaemonId(configDirectory);
			LOGGER.debug("resipDaemonId " + config.resipDaemonId);
			LOGGER.debug("resipServerURL " + config.resipServerURL);
			return config;
		}
		finally {
			// Close errors are ignored so that they cannot replace the loaded result or the
			// original exception.
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					//nop.
				}
			}
		}
	}

	/**
	 * @return Le numéro de série du lecteur
	 */
	private static String readDaemonId(String configDirectory) {
		try {
			LOGGER.debug("Daemon serial number resolution");
			String serialNumber;
			ResipLecteurConfig lecteurConfig = ResipLecteurConfig.load(configDirectory);
			serialNumber = lecteurConfig.getConfiguration().serialnumber;
			LOGGER.debug("Daemon serial number from lecteurSV.xml : " + serialNumber);
			// Any serial of two or more characters is returned here. If it has the form %NAME%
			// with a non-empty NAME and that variable is set and non-empty, the variable's value
			// is returned instead. For example, %SN% with SN=123 returns 123.
			if(serialNumber!=null && serialNumber.length()>1) {
				try {
				  char firstChar = serialNumber.charAt(0);
				  char lastChar = serialNumber.charAt(serialNumber.length() - 1);
			      String variableEnv = serialNumber.substring(1, serialNumber.length() - 1);

				  if (firstChar == '%' && lastChar == '%' && variableEnv.length()>0) {
				    String resultatVEnv = System.getenv(variableEnv);
				    if (resultatVEnv !=null && resultatVEnv.length()>0) {
				      LOGGER.info("Conversion noSerie : "+serialNumber+" ==> "+resultatVEnv);
				      serialNumber=resultatVEnv;
				    }
				  }
				  return serialNumber;
				}
				catch(Exception e) {
					LOGGER.error("Impossible de récupérer les variables d'environnement du système", e);
				}
			}
			// Reached when the serial is null, one character or empty, or when the environment
			// lookup threw. The port must be set before getDaemonId so that the query goes to the
			// configured server.
			if(lecteurConfig.getHttpServerPort()!=null && lecteurConfig.getHttpServerPort().length()>0) {

				LectureResip.INSTANCE.setPort(lecteurConfig.getHttpServerPort());
				String daemonId = LectureResip.INSTANCE.getDaemonId();
				LOGGER.debug("Daemon serial number from local http server : " + daemonId);
				if(daemonId!=null && daemonId.length()>0) {
					return daemonId;
				}
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage(), e);
		}
		//repli sur le numéro dérivé de l'adresse MAC
		String serialNumber = AddressMACInfo.getSerialNumber();
		LOGGER.debug("Daemon serial number from mac adress : " + serialNumber);
		return serialNumber;
	}

	/**
	 * Ouvre vitale.xml depuis le répertoire donné s'il y existe, sinon depuis l'emplacement
	 * par défaut du système (Windows ou Mac) ; erreur si le fichier n'existe pas.
	 */
	private static InputStream getConfigFileInputStream(String configDirectory) {
		// A given directory is used only when vitale.xml exists inside it; otherwise the system
		// default path applies.
		LOGGER.debug("try to load vitale.xml from : " + configDirectory);
		try {
			if(configDirectory != null && configDirectory.length()>0) {
				File file = new File(configDirectory,"vitale.xml");
				if(file.exists()) {
					return new FileInputStream(file);
				}
			}
			
			String os = System.getProperty("os.name").toLowerCase();
			String filePath;
			// os.name is checked for win before mac. Any other system gets an
			// UnsupportedOperationException, which is not wrapped.
			if (os.indexOf("win") >= 0) {
			  filePath = CONFIG_FILE_PATH_WIN;
			} else if (os.indexOf("mac") >= 0) {
			  filePath = CONFIG_FILE_PATH_MAC;
			}
			else {
			  throw new UnsupportedOperationException();
			}
			LOGGER.debug("try to load resip config from : " + filePath);
			File file = new File(filePath);
			// This checks existence first so the error names the path; a FileNotFoundException
			// that still occurs is wrapped in the catch below.
			if(!file.exists()) {
				throw new CLMSecurityRuntimeException("Config file does not exists : " + filePath);
			}
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new CLMSecurityRuntimeException(e.getMessage(),e );
		}
	}

	/**
	 * Manual check: loads the default configuration and prints it as XML.
	 */
	public static void main(String[] args) {
		ResipClientConfig config = ResipClientConfig.load();
		JAXB.marshal(config, System.out);
	}

	public String getResipServerURL() {
		return resipServerURL;
	}

	public String getResipDaemonId() {
		return resipDaemonId;
	}

	public String getResipRESTServerURL() {
		return resipRESTServerURL;
	}

	public void setResipRESTServerURL(String resipRESTServerURL) {
		this.resipRESTServerURL = resipRESTServerURL;
	}

}
