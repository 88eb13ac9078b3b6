/*
 * Sends a mobile request to the RESIP server's /init endpoint and converts the JSON reply into a
 * DaemonResponse. Unlike DaemonClient, it never loads settings from a config directory. It builds
 * a fresh client per call with the connect and read timeouts from DaemonConfig, and it prepares
 * the body with prepareMobileRequest. The bearer token is fetched through the same client before
 * the post, and every failure is reported as CLMSecurityException.
 */
package com.raltafen.clm.security.resip.client;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.resip.DaemonConfig;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.DaemonResponse;
import com.raltafen.clm.security.resip.entity.FseIo;
import com.raltafen.clm.security.resip.utils.DaemonResponseUtil;
import com.raltafen.clm.security.resip.utils.FseIoUtil;
import com.raltafen.clm.security.resip.utils.ProxyUtil;
import com.raltafen.clm.security.resip.utils.ResipConfigUtil;
import com.raltafen.clm.security.resip.utils.ResipTokenUtil;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MobileClient {

  private MobileClient() {}

  private static final Logger LOGGER = LogManager.getLogger(MobileClient.class);

  public static DaemonResponse call(DaemonConfig config, DaemonInput input)
      throws CLMSecurityException {
    try {
      ResipConfigUtil.logDaemonConfig(config, input.getFunction().name());
      ResipConfigUtil.checkParameters(config);
      ProxyUtil.manageHttpProxy(config.getServerURL());
      // Both timeouts are in milliseconds; an unset int field leaves 0, which JAX-RS treats as no
      // timeout, and the builder rejects negative values.
      try (Client client =
          ClientBuilder.newBuilder()
              .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
              .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
              .build()) {
        FseIo fseIo = FseIoUtil.prepareMobileRequest(config, input);
        FseIo fseResp =
            client
                .target(config.getServerURL() + "/init")
                .request(MediaType.APPLICATION_JSON)
                .header("Authorization", "Bearer " + ResipTokenUtil.getJwtToken(config, client))
                .post(Entity.entity(fseIo, MediaType.APPLICATION_JSON), FseIo.class);
        ResipConfigUtil.handleRESIPServerError(fseResp);
        // The output buffer is read only after handleRESIPServerError has examined the result;
        // populate then maps the JSON together with the daemon id.
        String jsonResp = fseResp.getMethod().getOutput().getBuffer();
        LOGGER.debug("Mobile Response : {}", jsonResp);
        return DaemonResponseUtil.populate(jsonResp, config.getDaemonId());
      }
    } catch (Exception e) {
      LOGGER.error("callresipServer failed : {}", e.getMessage());
      // Keeps an existing CLMSecurityException unchanged and wraps any other exception with code
      // SEC_DAEMON_001 and its message.
      throw e instanceof CLMSecurityException
          ? (CLMSecurityException) e
          : new CLMSecurityException("SEC_DAEMON_001", e, e.getMessage());
    }
  }
}
