/*
 * Binds lecteurSV.xml to objects with JAXB: load picks the file, then the root element fills
 * configuration and httpServerPort through field access, and the nested Configuration holds the
 * reader mode and serial number.
 */
package com.raltafen.clm.security.resip;

import java.io.File;

import jakarta.xml.bind.JAXB;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Configuration des lecteurs RESIP (lecteurSV.xml) :
 * <pre>
 * &lt;lecteurSV&gt;
 *   &lt;configuration&gt;&lt;modeLecteur&gt;1&lt;/modeLecteur&gt;&lt;serialnumber&gt;%VAR%&lt;/serialnumber&gt;&lt;/configuration&gt;
 *   &lt;httpServerPort&gt;8083&lt;/httpServerPort&gt;
 * &lt;/lecteurSV&gt;
 * </pre>
 */
@XmlRootElement(name = "lecteurSV")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResipLecteurConfig {

	private static final String CONFIG_FILE = "lecteurSV.xml";

	private Configuration configuration;
	private String httpServerPort;

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Configuration {
		String modeLecteur;
		String serialnumber;
	}

	/**
	 * Lit lecteurSV.xml dans le répertoire donné, ou à défaut dans le répertoire courant.
	 */
	public static ResipLecteurConfig load(String configDirectory) {
		// The relative name resolves against the working directory; it is kept when no directory
		// is given, when the directory is empty, or when the file is not in that directory.
		File file = new File(CONFIG_FILE);
		if (configDirectory != null && configDirectory.length() > 0 && new File(configDirectory, CONFIG_FILE).exists()) {
			file = new File(configDirectory, CONFIG_FILE);
		}
		// JAXB.unmarshal reports a missing or malformed file as a runtime exception rather than
		// returning null.
		return JAXB.unmarshal(file, ResipLecteurConfig.class);
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public String getHttpServerPort() {
		return httpServerPort;
	}
}
