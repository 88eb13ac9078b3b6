/*
 * Sends one daemon request to the RESIP server and turns the JSON reply into a DaemonResponse.
 * call fills in missing server settings from a config directory, validates them, sets up proxying
 * and builds the request body. It then posts the body to the server's /init endpoint with a bearer
 * token fetched through the same client. Clients come from a static, replaceable factory shared by
 * every call, and any failure reaches the caller as CLMSecurityException.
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

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DaemonClient {

  @FunctionalInterface
  interface ClientFactory {

    Client createClient();
  }

  /**
   * The default factory builds a new Jersey client per call with a 500 ms connect timeout and a 30
   * s read timeout.
   */
  private static ClientFactory clientFactory =
      () -> {
        Client client = ClientBuilder.newClient();
        client.property("jersey.config.client.connectTimeout", 500);
        client.property("jersey.config.client.readTimeout", 30000);
        return client;
      };

  /**
   * The factory field is static, so a replacement stays in effect for every later call in the JVM.
   */
  static void setClientFactory(ClientFactory factory) {
    clientFactory = factory;
  }

  private static Client prepareRestClient() {
    return clientFactory.createClient();
  }

  public static DaemonResponse call(DaemonConfig config, DaemonInput input)
      throws CLMSecurityException {
    try {
      // Loading happens only when the URL or daemon id is blank and a directory is set; a blank
      // URL with no directory goes straight on to checkParameters.
      if (StringUtils.isAnyBlank(config.getServerURL(), config.getDaemonId())
          && StringUtils.isNotBlank(config.getConfigDirectory())) {
        ResipConfigUtil.loadConfigFromDirectory(config);
      }
      ResipConfigUtil.logDaemonConfig(config, input.getFunction().name());
      ResipConfigUtil.checkParameters(config);
      ProxyUtil.manageHttpProxy(config.getServerURL());
      FseIo fseIo = FseIoUtil.prepareRestRequest(config, input);
      // The client is closed once the reply is read, and the token lookup in the header reuses it.
      try (Client client = prepareRestClient()) {
        FseIo fseResult =
            client
                .target(config.getServerURL() + "/init")
                .request(MediaType.APPLICATION_JSON)
                .header("Authorization", "Bearer " + ResipTokenUtil.getJwtToken(config, client))
                .post(Entity.entity(fseIo, MediaType.APPLICATION_JSON), FseIo.class);
        ResipConfigUtil.handleRESIPServerError(fseResult);
        String jsonResp = fseResult.getMethod().getOutput().getBuffer();
        log.debug("Daemon Response : {}", jsonResp);
        return DaemonResponseUtil.populate(jsonResp, config.getDaemonId());
      }
    } catch (Exception e) {
      log.error("CallDaemonRest failed : {}", e.getMessage());
      // A CLMSecurityException is rethrown as is; anything else is wrapped with code
      // SEC_DAEMON_001.
      throw e instanceof CLMSecurityException
          ? (CLMSecurityException) e
          : new CLMSecurityException("SEC_DAEMON_001", e, e.getMessage());
    }
  }
}
