package com.raltafen.clm.security.nfc;

import com.raltafen.clm.security.CLMSecurityException;

import java.util.List;

/**
 * Interface chargée d'analyser les lecteurs et carte disponibles.
 */
public interface NFCReader {

    /**
     * Error codes carried by CLMSecurityException.
     */
    String SEC_DAEMON_NO_NFC_READER = "SEC_DAEMON_NO_NFC_READER";
    String SEC_DAEMON_NFC_READ_ERROR = "SEC_DAEMON_NFC_READ_ERROR";
	String SEC_DAEMON_NFC_TOO_FAR = "SEC_DAEMON_NFC_TOO_FAR";
	String SEC_DAEMON_NFC_SW = "SEC_DAEMON_NFC_SW";
	/**
	 * Also means "no card present": checkValidity treats a reader raising it as usable but empty.
	 */
	String SEC_DAEMON_NFC_READ_EMPTY = "SEC_DAEMON_NFC_READ_EMPTY";
	String SEC_SCARD_NOT_TRANSACTED = "SEC_SCARD_NOT_TRANSACTED";

    /**
     * Lis les informations de la carte présente sur le lecteur ciblé.
     *
     * @param readerName le lecteur ciblé (premier élément). Si vide ou null, tous les lecteurs sont pris en compte
     * @return les informations de la carte
     * @throws CLMSecurityException en cas d'erreur, l'exception comporte le code erreur
     */
    String readNFC(List<String> readerName) throws CLMSecurityException;
}
