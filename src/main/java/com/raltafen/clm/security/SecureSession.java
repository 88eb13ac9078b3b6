/*
 * Keeps a pool of ten RSA key pairs, each 4096 bits and generated when the class is first loaded,
 * and hands one out at random. Callers publish its Base64 public key and later decrypt
 * OAEP-encrypted data with the matching private key. The pool map is written only during class
 * initialization and only read afterwards. Because each getSession call draws again, a caller must
 * keep the instance it got and decrypt with that same one.
 */
package com.raltafen.clm.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class SecureSession {

    public static final String RSA = "RSA";
    public static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    /**
     * These parameters set both the OAEP digest and the MGF1 digest to SHA-256, so the encrypting
     * side must use SHA-256 for both or decryption fails.
     */
    static final OAEPParameterSpec OAEP_PARAMS =new OAEPParameterSpec("SHA-256", "MGF1",
                            new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
    static final  Map<Integer, SecureSession> sessionMap = HashMap.newHashMap(10);

    static {
        for (int i = 0; i < 10; i++) {
            log.debug("Generating secureSession {}", i);
            try {
                // A session whose key generation fails is logged and left out, so that index has
                // no entry and getSession returns null when it draws it.
                sessionMap.put(i, new SecureSession());
            } catch (CLMSecurityException e) {
                log.error("Échec de l'initialisation de la SecureSession à l'index {} : {}", i, e.getMessage());
            }
        }
    }

    public static SecureSession getSession() {
        // Each index from 0 to 9 has an equal chance, so consecutive calls may return different
        // sessions.
        int i = ThreadLocalRandom.current().nextInt(10);
        return sessionMap.get(i) ;
    }

    private final KeyPair keyPair;


    private SecureSession() throws CLMSecurityException {
        keyPair = getKeyPair();
    }

    public String getPublicKey(){
        PublicKey publicKey = keyPair.getPublic();
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    public String decrypt(String encryptedDataB64) throws CLMSecurityException {
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);

            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(), OAEP_PARAMS);

            byte[] decodedBytes = Base64.getDecoder().decode(encryptedDataB64);
            byte[] decryptedData = cipher.doFinal(decodedBytes);
            return new String(decryptedData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CLMSecurityException(e.getMessage());
        }
    }

    public String encrypt(String data) throws CLMSecurityException {
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic(), OAEP_PARAMS);

            // The input is Base64-decoded before encryption, so data must already be Base64 text;
            // the ciphertext is then Base64-encoded again.
            byte[] decodedBytes = Base64.getDecoder().decode(data);
            byte[] encryptedData = cipher.doFinal(decodedBytes);

            return new String(Base64.getEncoder().encode(encryptedData), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CLMSecurityException(e.getMessage());
        }

    }

    private KeyPair getKeyPair() throws CLMSecurityException {
        KeyPairGenerator keyPairGenerator;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(RSA);
        } catch (NoSuchAlgorithmException e) {
            throw new CLMSecurityException(e.getMessage());
        }
        keyPairGenerator.initialize(4096);

        return  keyPairGenerator.generateKeyPair();
    }




}
