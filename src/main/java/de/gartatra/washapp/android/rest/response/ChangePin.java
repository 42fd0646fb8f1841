/*
 * Carries the old and the new PIN as the body of the PIN change request, with plain getters and
 * setters.
 */
package de.gartatra.washapp.android.rest.response;

/**
 * Change PIN class.
 *
 */
public class ChangePin {

  private String pinOld;
  private String pinNew;

  public String getPinOld() {
    return pinOld;
  }

  public void setPinOld(String pinOld) {
    this.pinOld = pinOld;
  }

  public String getPinNew() {
    return pinNew;
  }

  public void setPinNew(String pinNew) {
    this.pinNew = pinNew;
  }

}
