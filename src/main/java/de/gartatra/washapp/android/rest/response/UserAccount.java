/*
 * A Serializable bean with the user's login, server id, name and address fields, card data and
 * customer settings, all as plain getters and setters with no checks. Every numeric field is
 * boxed, so a field that is never set reads as null rather than 0. The test helper signIn fills
 * one of these and saves it through UserSettings.saveUserAccount, which is enough for the app to
 * treat the user as signed in.
 */
package de.gartatra.washapp.android.rest.response;

import java.io.Serializable;

/**
 * User account class; the username is the email address.
 *
 */
public class UserAccount implements Serializable {

  private String username;
  private String password;
  /**
   * A boxed Long, null until the server has assigned an id.
   */
  private Long serverId;
  private String vorname;
  private String nachname;
  /**
   * This field and pseudoCardNumber hold the pair that CardIOHelper.toScanResult returns in a
   * CardScanResult once the payment provider has accepted a card.
   */
  private String truncatedCardNumber;
  private String pseudoCardNumber;
  /**
   * A boxed Integer with no meaning of its own in this class; signIn sets it to 1.
   */
  private Integer cardVersion;
  /**
   * CardIOHelper.processScanResult returns its payment type as a card type name, for example
   * "VISA".
   */
  private String paymentType;
  /**
   * A boxed Integer that is read as given; signIn sets it to 0.
   */
  private Integer kundenTyp;
  private String firmenname;
  private String strasse;
  private String plz;
  private String ort;
  private String telefon;
  private String locale;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Long getServerId() {
    return serverId;
  }

  public void setServerId(Long serverId) {
    this.serverId = serverId;
  }

  public String getVorname() {
    return vorname;
  }

  public void setVorname(String vorname) {
    this.vorname = vorname;
  }

  public String getNachname() {
    return nachname;
  }

  public void setNachname(String nachname) {
    this.nachname = nachname;
  }

  public String getTruncatedCardNumber() {
    return truncatedCardNumber;
  }

  public void setTruncatedCardNumber(String truncatedCardNumber) {
    this.truncatedCardNumber = truncatedCardNumber;
  }

  public String getPseudoCardNumber() {
    return pseudoCardNumber;
  }

  public void setPseudoCardNumber(String pseudoCardNumber) {
    this.pseudoCardNumber = pseudoCardNumber;
  }

  public Integer getCardVersion() {
    return cardVersion;
  }

  public void setCardVersion(Integer cardVersion) {
    this.cardVersion = cardVersion;
  }

  public String getPaymentType() {
    return paymentType;
  }

  public void setPaymentType(String paymentType) {
    this.paymentType = paymentType;
  }

  public Integer getKundenTyp() {
    return kundenTyp;
  }

  public void setKundenTyp(Integer kundenTyp) {
    this.kundenTyp = kundenTyp;
  }

  public String getFirmenname() {
    return firmenname;
  }

  public void setFirmenname(String firmenname) {
    this.firmenname = firmenname;
  }

  public String getStrasse() {
    return strasse;
  }

  public void setStrasse(String strasse) {
    this.strasse = strasse;
  }

  public String getPlz() {
    return plz;
  }

  public void setPlz(String plz) {
    this.plz = plz;
  }

  public String getOrt() {
    return ort;
  }

  public void setOrt(String ort) {
    this.ort = ort;
  }

  public String getTelefon() {
    return telefon;
  }

  public void setTelefon(String telefon) {
    this.telefon = telefon;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

}
