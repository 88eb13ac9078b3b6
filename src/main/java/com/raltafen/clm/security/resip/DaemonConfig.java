/*
 * Mutable, serializable settings passed into DaemonClient and MobileClient; Lombok @Data generates
 * the getters, setters, equals, hashCode and toString.
 */
package com.raltafen.clm.security.resip;

import java.io.Serializable;

import lombok.Data;

@Data
public class DaemonConfig implements Serializable {

    private static final long serialVersionUID = 1453689L;

    private ResipDaemonClient.Platform platform;
    private String serverURL;
    private String daemonId;
    private String configDirectory;
    private String idJfse;
    private String integratorName;
    private String integratorKey;
    private String previousToken;
    private boolean frameEnabled = true;
    /**
     * Read as milliseconds only by MobileClient; DaemonClient's default factory sets its own
     * timeouts instead.
     */
    private int connectTimeout;
    private int readTimeout;
}
