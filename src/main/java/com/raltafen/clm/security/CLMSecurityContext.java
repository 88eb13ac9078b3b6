/*
 * Holds one client's security settings and decides which instance the current caller gets. These
 * settings are the CPS access mode, key store info, direct authentication data, resip daemon
 * parameters and source. get() resolves the instance in priority order: a registered provider,
 * then one shared static instance in single-client mode, then an instance kept in the HTTP session
 * bound to the current thread, and otherwise a per-thread instance. In HTTP-client mode,
 * setThreadLocalHttpSession must run on the thread before get(), or get() throws. initFromMap
 * copies resip parameters from a string map into whichever instance get() returns.
 */
package com.raltafen.clm.security;

import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.security.remote.DirectAuthenticationData;
import com.raltafen.clm.security.resip.ResipDaemonClient.Platform;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CLMSecurityContext {

	private static Logger logger = Logger.getLogger(CLMSecurityContext.class);
	/**
	 * Per-thread instances, used by get() only when no provider is registered and neither mode
	 * flag is set.
	 */
	private static ThreadLocal<CLMSecurityContext> clientContexts = new ThreadLocal<CLMSecurityContext>();
	/**
	 * HTTP session bound to the current thread; get() reads it only in HTTP-client mode.
	 */
	private static ThreadLocal<HttpSession> clientHttpContexts = new ThreadLocal<HttpSession>();
	private static CLMSecurityContextProvider securityProvider;
	/**
	 * Single instance shared by every thread in single-client mode, created lazily by get().
	 */
	private static CLMSecurityContext clientContext;

	/**
	 * Both mode flags are static and process-wide, and are ignored while a provider is registered.
	 * If both are true, single-client wins because get() tests it first.
	 */
	private static boolean singleClient = false;
	private static boolean httpClient = false;

	private CPSAccessMode cpsAccessMode = CPSAccessMode.STANDARD;

	private CPSKeyStoreInfo keyStoreInfo;
	private DirectAuthenticationData directAuthenticationData;
	private boolean initialized = false;
	private String sessionId;

	private String resipServerURL;
	private Platform resipServerType;
	private String resipDaemonId;
	private String resipConfigDir;
	private String resipJfseId;
	private String resipIntegratorName;
	private String resipIntegratorKey;

	/**
	 * Boxed, so the setter can also store null here; it starts as true.
	 */
	private Boolean cpsFrameEnabled = true;

	/**
	 * Source de l'application
	 * MSSANTE : source MSSanté
	 * CNAM : source CNAM
	 * DMP : source Dossier Médical Partagé
	 * 
	 */
	public enum Source {
		MSSANTE, CNAM, DMP;
	}

	private Source source;

	/**
	 * Once set, get() delegates entirely to the provider and the mode flags no longer apply;
	 * passing null restores flag-based resolution.
	 */
	public static void setSecurityContextProvider(CLMSecurityContextProvider securityProvider) {
		CLMSecurityContext.securityProvider = securityProvider;
	}

	/**
	 * A null session clears this thread's binding instead of storing null, so a later get() in
	 * HTTP mode throws rather than reusing an old session.
	 */
	public static void setThreadLocalHttpSession(HttpSession se) {
		if (se == null) {
			clientHttpContexts.remove();
		} else {
			clientHttpContexts.set(se);
		}
	}

	public static CLMSecurityContext get() {
		if (securityProvider != null) {
			return securityProvider.getSecurityContext();
		} else if (isSingleClient()) {
			logger.debug("CLMSecurityContext - singleClient");
			// Creation happens under the class lock so that two threads calling get() first at the
			// same moment do not build two separate instances.
			synchronized (CLMSecurityContext.class) {
				if (clientContext == null) {
					clientContext = new CLMSecurityContext();
				}
			}
			return clientContext;
		} else if (isHttpClient()) {
			logger.debug("CLMSecurityContext - httpClient");
			HttpSession clientHttpContext = clientHttpContexts.get();
			if (clientHttpContext == null) {
				logger.error("Pas de session en cours !");
				throw new CLMSecurityRuntimeException("Pas de session en cours !");
			}
			// The context is stored as a session attribute keyed by this class's fully qualified
			// name, so each HTTP session keeps its own instance across requests.
			CLMSecurityContext context = (CLMSecurityContext) clientHttpContext
					.getAttribute(CLMSecurityContext.class.getName());
			if (context == null) {
				logger.debug("Create context for session : " + clientHttpContext.getId());
				context = new CLMSecurityContext();
				// The session id is copied only when the context is first created for the session.
				context.sessionId = clientHttpContext.getId();
				clientHttpContext.setAttribute(CLMSecurityContext.class.getName(), context);
			}
			logger.debug("CLMSecurityContext - httpClient : " + context.getSessionId());
			return context;
		} else {

			logger.debug("CLMSecurityContext - client");
			// Fallback: each thread lazily gets its own instance, which persists on that thread
			// across calls.
			CLMSecurityContext context = clientContexts.get();
			if (context == null) {
				context = new CLMSecurityContext();
				clientContexts.set(context);
			}
			return context;
		}

	}

	/**
	 * Absent or empty values leave the current setting unchanged. Each setter goes through get(),
	 * so the map applies to the context of the current mode. For example, "Rest" or "REST" gives
	 * Platform.REST because the match ignores case, while any other non-empty value, such as
	 * "soap", gives XMLRPC.
	 */
	public static void initFromMap(Map<String, String> params) {

		String resipServerURL = params.get(CPSAccessMode.RESIP_SERVER_URL);
		String resipDaemonId = params.get(CPSAccessMode.RESIP_DAEMON_ID);
		String resipConfigDir = params.get(CPSAccessMode.RESIP_CONFIG_DIR);
		String resipServerType = params.get(CPSAccessMode.RESIP_SERVER_TYPE);

		if (StringUtils.isNotEmpty(resipDaemonId)) {
			CLMSecurityContext.get().setResipDaemonId(resipDaemonId);
		}

		if (StringUtils.isNotEmpty(resipServerURL)) {
			CLMSecurityContext.get().setResipServerURL(resipServerURL);
		}

		if (StringUtils.isNotEmpty(resipConfigDir)) {
			CLMSecurityContext.get().setResipConfigDir(resipConfigDir);
		}

		if (StringUtils.isNotEmpty(resipServerType)) {
			if (Platform.REST.name().equalsIgnoreCase(resipServerType)) {
				CLMSecurityContext.get().setResipServerType(Platform.REST);
			} else {
				CLMSecurityContext.get().setResipServerType(Platform.XMLRPC);
			}
		}
	}

	public static boolean isSingleClient() {
		return isProvided() == false && singleClient;
	}

	/**
	 * Although this is an instance method, it changes the static flag and therefore affects how
	 * get() resolves for every caller.
	 */
	public void setSingleClient(boolean singleClient) {
		logger.info("Fonctionnement mode mono-client : " + singleClient);
		CLMSecurityContext.singleClient = singleClient;
	}

	public static boolean isHttpClient() {
		return isProvided() == false && httpClient;
	}

	public static boolean isProvided() {
		return securityProvider != null;
	}

	/**
	 * Like setSingleClient, this changes a static flag shared by all instances.
	 */
	public void setHttpClient(boolean httpClient) {
		CLMSecurityContext.httpClient = httpClient;
	}

	/**
	 * The name is upper-cased before lookup, so "direct" selects DIRECT. A null name is ignored,
	 * and an unknown name is logged while the current mode is kept.
	 */
	public void setCpsAccessModeFromName(String cpsAccessModeParam) {
		if (cpsAccessModeParam != null) {
			try {
				CPSAccessMode newCpsAccessMode = CPSAccessMode.valueOf(cpsAccessModeParam.toUpperCase());
				this.cpsAccessMode = newCpsAccessMode;
			} catch (IllegalArgumentException e) {
				logger.error("Unknown cps access mode : " + cpsAccessModeParam);
			}
		}
	}

	public void setCpsAccessMode(CPSAccessMode cpsAccessMode) {
		this.cpsAccessMode = cpsAccessMode;
	}

	public CPSAccessMode getCpsAccessMode() {
		return this.cpsAccessMode;
	}

	public CPSKeyStoreInfo getKeyStoreInfo() {
		return keyStoreInfo;
	}

	public void setKeyStoreInfo(CPSKeyStoreInfo keyStoreInfo) {
		this.keyStoreInfo = keyStoreInfo;
	}

	public DirectAuthenticationData getDirectAuthenticationData() {
		return directAuthenticationData;
	}

	public void setDirectAuthenticationData(DirectAuthenticationData directAuthenticationData) {
		this.directAuthenticationData = directAuthenticationData;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getResipServerURL() {
		return resipServerURL;
	}

	public void setResipServerURL(String resipServerURL) {
		this.resipServerURL = resipServerURL;
	}

	public Platform getResipServerType() {
		return resipServerType;
	}

	public void setResipServerType(Platform resipServerType) {
		this.resipServerType = resipServerType;
	}

	public String getResipDaemonId() {
		return resipDaemonId;
	}

	public void setResipDaemonId(String resipDaemonId) {
		this.resipDaemonId = resipDaemonId;
	}

	public String getResipConfigDir() {
		return resipConfigDir;
	}

	public void setResipConfigDir(String resipConfigDirectory) {
		this.resipConfigDir = resipConfigDirectory;
	}

	public String getResipJfseId() {
		return resipJfseId;
	}

	public void setResipJfseId(String resipJfseId) {
		this.resipJfseId = resipJfseId;
	}

	public String getResipIntegratorName() {
		return resipIntegratorName;
	}

	public void setResipIntegratorName(String resipIntegratorName) {
		this.resipIntegratorName = resipIntegratorName;
	}

	public String getResipIntegratorKey() {
		return resipIntegratorKey;
	}

	public void setResipIntegratorKey(String resipIntegratorKey) {
		this.resipIntegratorKey = resipIntegratorKey;
	}

	/**
	 * Retourne cpsFrameEnabled
	 *
	 * @return cpsFrameEnabled
	 * 
	 */
	public Boolean getCpsFrameEnabled() {
		return cpsFrameEnabled;
	}

	/**
	 * Positionne cpsFrameEnabled
	 *
	 * @param cpsFrameEnabled
	 *            cpsFrameEnabled
	 */
	public void setCpsFrameEnabled(Boolean cpsFrameEnabled) {
		this.cpsFrameEnabled = cpsFrameEnabled;
	}

	/**
	 * @return the source
	 */
	public Source getSource() {
		return source;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(Source source) {
		this.source = source;
	}

}
