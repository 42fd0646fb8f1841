/*
 * A plain bean that holds an old and a new password, with a getter and setter for each and no
 * logic of its own.
 */
package de.gartatra.washapp.android.rest.response;

/**
 * Change password class.
 *
 */
public class ChangePassword {

  private String passwordOld;
  private String passwordNew;

  public String getPasswordOld() {
    return passwordOld;
  }

  public void setPasswordOld(String passwordOld) {
    this.passwordOld = passwordOld;
  }

  public String getPasswordNew() {
    return passwordNew;
  }

  public void setPasswordNew(String passwordNew) {
    this.passwordNew = passwordNew;
  }

}
