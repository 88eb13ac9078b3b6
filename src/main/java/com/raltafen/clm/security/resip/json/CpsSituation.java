/*
 * Mutable Jackson data holder for one record: a flat set of codes with their paired labels,
 * identification strings and Integer flags, plus a list of Remplacant entries. Every property is a
 * field with a getter and setter and nothing more. No method validates, converts or cross-checks
 * values, so consistency between a code and its label, or between fields, is up to whoever fills
 * the object. The class-level NON_NULL rule drops every unset property from the output.
 */
package com.raltafen.clm.security.resip.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

/**
 * NON_NULL only omits null values: an empty string, a zero or an empty lstRemplacants list is
 * still written out.
 */
@JsonInclude(Include.NON_NULL)
public class CpsSituation {

	/**
	 * Numeric fields use Integer rather than int so that an absent value (null) stays distinct
	 * from 0. A missing JSON key leaves them null, and they are then omitted on output.
	 */
	private Integer identifiantMedecin;
	private Integer identifiantLogique;
	private Integer typeIdentificationStructure;
	/**
	 * Identification numbers and keys are Strings, so any leading zeros or non-digit characters in
	 * the received value are kept as they are, unlike the Integer fields.
	 */
	private String numIdentificationStructure;
	private String raisonSociale;
	private String numIdentificationPSFacturation;
	private String cleIdentificationPSFacturation;
	private String numIdentificationPSRemplacant;
	/**
	 * Each code field has a matching libelle String. They are set independently, so changing one
	 * never updates the other.
	 */
	private Integer codeConventionnel;
	private String libelleCodeConventionnel;
	private Integer codeSpecialite;
	private String libelleCodeSpecialite;
	private String familleSpecialite;
	private Integer codeZoneTarif;
	private String libelleCodeZoneTarif;
	private Integer codeZoneIK;
	private String libelleCodeZoneIK;
	/**
	 * These are three fixed numbered slots rather than a list: each codeAgrementN pairs with
	 * libelleCodeAgrementN, and unused slots simply stay null.
	 */
	private Integer codeAgrement1;
	private String libelleCodeAgrement1;
	private Integer codeAgrement2;
	private String libelleCodeAgrement2;
	private Integer codeAgrement3;
	private String libelleCodeAgrement3;
	/**
	 * Flags are held as Integer with no range check. Any value, including null, is accepted and
	 * passed through unchanged.
	 */
	private Integer habilitationSignerFSE;
	private Integer habilitationSignerLOT;
	private Integer modeExercice;
	private Integer statusExercice;
	private Integer secteurActivite;
	/**
	 * This may be null, which omits the key entirely, or empty, which is still serialized as an
	 * empty array.
	 */
	private List<Remplacant> lstRemplacants;

	/**
	 * Accessor names drive the JSON keys. Each getX/setX pair here maps to a key equal to its
	 * field name, so renaming an accessor changes the wire format.
	 */
	public Integer getIdentifiantMedecin() {
		return identifiantMedecin;
	}

	public void setIdentifiantMedecin(Integer identifiantMedecin) {
		this.identifiantMedecin = identifiantMedecin;
	}

	public Integer getIdentifiantLogique() {
		return identifiantLogique;
	}

	public void setIdentifiantLogique(Integer identifiantLogique) {
		this.identifiantLogique = identifiantLogique;
	}

	public Integer getTypeIdentificationStructure() {
		return typeIdentificationStructure;
	}

	public void setTypeIdentificationStructure(Integer typeIdentificationStructure) {
		this.typeIdentificationStructure = typeIdentificationStructure;
	}

	public String getNumIdentificationStructure() {
		return numIdentificationStructure;
	}

	public void setNumIdentificationStructure(String numIdentificationStructure) {
		this.numIdentificationStructure = numIdentificationStructure;
	}

	public String getRaisonSociale() {
		return raisonSociale;
	}

	public void setRaisonSociale(String raisonSociale) {
		this.raisonSociale = raisonSociale;
	}

	public String getNumIdentificationPSFacturation() {
		return numIdentificationPSFacturation;
	}

	public void setNumIdentificationPSFacturation(String numIdentificationPSFacturation) {
		this.numIdentificationPSFacturation = numIdentificationPSFacturation;
	}

	public String getCleIdentificationPSFacturation() {
		return cleIdentificationPSFacturation;
	}

	public void setCleIdentificationPSFacturation(String cleIdentificationPSFacturation) {
		this.cleIdentificationPSFacturation = cleIdentificationPSFacturation;
	}

	public String getNumIdentificationPSRemplacant() {
		return numIdentificationPSRemplacant;
	}

	public void setNumIdentificationPSRemplacant(String numIdentificationPSRemplacant) {
		this.numIdentificationPSRemplacant = numIdentificationPSRemplacant;
	}

	public Integer getCodeConventionnel() {
		return codeConventionnel;
	}

	public void setCodeConventionnel(Integer codeConventionnel) {
		this.codeConventionnel = codeConventionnel;
	}

	public String getLibelleCodeConventionnel() {
		return libelleCodeConventionnel;
	}

	public void setLibelleCodeConventionnel(String libelleCodeConventionnel) {
		this.libelleCodeConventionnel = libelleCodeConventionnel;
	}

	public Integer getCodeSpecialite() {
		return codeSpecialite;
	}

	public void setCodeSpecialite(Integer codeSpecialite) {
		this.codeSpecialite = codeSpecialite;
	}

	public String getLibelleCodeSpecialite() {
		return libelleCodeSpecialite;
	}

	public void setLibelleCodeSpecialite(String libelleCodeSpecialite) {
		this.libelleCodeSpecialite = libelleCodeSpecialite;
	}

	public String getFamilleSpecialite() {
		return familleSpecialite;
	}

	public void setFamilleSpecialite(String familleSpecialite) {
		this.familleSpecialite = familleSpecialite;
	}

	public Integer getCodeZoneTarif() {
		return codeZoneTarif;
	}

	public void setCodeZoneTarif(Integer codeZoneTarif) {
		this.codeZoneTarif = codeZoneTarif;
	}

	public String getLibelleCodeZoneTarif() {
		return libelleCodeZoneTarif;
	}

	public void setLibelleCodeZoneTarif(String libelleCodeZoneTarif) {
		this.libelleCodeZoneTarif = libelleCodeZoneTarif;
	}

	public Integer getCodeZoneIK() {
		return codeZoneIK;
	}

	public void setCodeZoneIK(Integer codeZoneIK) {
		this.codeZoneIK = codeZoneIK;
	}

	public String getLibelleCodeZoneIK() {
		return libelleCodeZoneIK;
	}

	public void setLibelleCodeZoneIK(String libelleCodeZoneIK) {
		this.libelleCodeZoneIK = libelleCodeZoneIK;
	}

	public Integer getCodeAgrement1() {
		return codeAgrement1;
	}

	public void setCodeAgrement1(Integer codeAgrement1) {
		this.codeAgrement1 = codeAgrement1;
	}

	public String getLibelleCodeAgrement1() {
		return libelleCodeAgrement1;
	}

	public void setLibelleCodeAgrement1(String libelleCodeAgrement1) {
		this.libelleCodeAgrement1 = libelleCodeAgrement1;
	}

	public Integer getCodeAgrement2() {
		return codeAgrement2;
	}

	public void setCodeAgrement2(Integer codeAgrement2) {
		this.codeAgrement2 = codeAgrement2;
	}

	public String getLibelleCodeAgrement2() {
		return libelleCodeAgrement2;
	}

	public void setLibelleCodeAgrement2(String libelleCodeAgrement2) {
		this.libelleCodeAgrement2 = libelleCodeAgrement2;
	}

	public Integer getCodeAgrement3() {
		return codeAgrement3;
	}

	public void setCodeAgrement3(Integer codeAgrement3) {
		this.codeAgrement3 = codeAgrement3;
	}

	public String getLibelleCodeAgrement3() {
		return libelleCodeAgrement3;
	}

	public void setLibelleCodeAgrement3(String libelleCodeAgrement3) {
		this.libelleCodeAgrement3 = libelleCodeAgrement3;
	}

	public Integer getHabilitationSignerFSE() {
		return habilitationSignerFSE;
	}

	public void setHabilitationSignerFSE(Integer habilitationSignerFSE) {
		this.habilitationSignerFSE = habilitationSignerFSE;
	}

	public Integer getHabilitationSignerLOT() {
		return habilitationSignerLOT;
	}

	public void setHabilitationSignerLOT(Integer habilitationSignerLOT) {
		this.habilitationSignerLOT = habilitationSignerLOT;
	}

	public Integer getModeExercice() {
		return modeExercice;
	}

	public void setModeExercice(Integer modeExercice) {
		this.modeExercice = modeExercice;
	}

	public Integer getStatusExercice() {
		return statusExercice;
	}

	public void setStatusExercice(Integer statusExercice) {
		this.statusExercice = statusExercice;
	}

	public Integer getSecteurActivite() {
		return secteurActivite;
	}

	public void setSecteurActivite(Integer secteurActivite) {
		this.secteurActivite = secteurActivite;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes a caller makes to it show up in this
	 * object and in later serialization.
	 */
	public List<Remplacant> getLstRemplacants() {
		return lstRemplacants;
	}

	/**
	 * Keeps the caller's list reference as given; passing null removes the key from output.
	 */
	public void setLstRemplacants(List<Remplacant> lstRemplacants) {
		this.lstRemplacants = lstRemplacants;
	}

}
