/*
 * Records for 24 hours which server URLs have had their certificates validated, in a concurrent
 * map from URL to expiry instant that all callers share.
 */
package com.raltafen.clm.security.certificate;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class CertificateCache {

    private static final Map<String, Instant> serverUrlCache = new ConcurrentHashMap<>();

    private static final Duration CACHE_DURATION = Duration.ofHours(24);

    private CertificateCache(){

    }

    public static void put(String serverUrl){
        serverUrlCache.put(serverUrl, Instant.now().plus(CACHE_DURATION));
    }

    public static boolean isPresent(String serverUrl){
        Instant cacheUntil = serverUrlCache.get(serverUrl);
        if(cacheUntil == null){
            return false;
        }
        // Expiry is checked only on lookup; an expired entry is removed so the URL reads as absent
        // until put is called again.
        if(Instant.now().isAfter(cacheUntil)){
            log.debug("need to validate certificate again");
            serverUrlCache.remove(serverUrl);
            return false;
        }
        log.debug("certificate already validated");
        return true;
    }
}
