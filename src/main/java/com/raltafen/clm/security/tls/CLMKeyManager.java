/*
 * Supplies only the client side of TLS authentication. Whatever key type, issuers or socket are
 * offered, both client alias methods report aliasForAuthentification, the chain comes from the
 * current CLMSecurityContext and the key from CryptoLibWrapper. Both server-side lookups return
 * null.
 */
package com.raltafen.clm.security.tls;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.security.CLMSecurityContext;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

public class CLMKeyManager extends X509ExtendedKeyManager {

    /**
     * This field is package-private and not final, so code in this package can change the alias
     * both client methods report.
     */
    String aliasForAuthentification = "authentification";

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return aliasForAuthentification;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {

        //need nothing here
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {

    	// The alias argument is ignored; the chain is whatever the context returned by
    	// CLMSecurityContext.get() holds at call time.
    	return CLMSecurityContext.get().getKeyStoreInfo().getAuthenticationCertificationChain();
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {

        return new String[]{aliasForAuthentification};
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            return CryptoLibWrapper.getAuthentificationPrivateKey();
        } catch (CryptoLibException e) {
            // KeyManager methods cannot declare checked exceptions, so the library failure is
            // rethrown unchecked with the original as its cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {

        //need nothing here
        return null;
    }
}
