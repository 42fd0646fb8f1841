package de.gartatra.washapp.android.rest.response;

/**
 * Check email class: the server's answer whether an address is valid and already taken.
 *
 */
public class CheckEmail {

  private String email;
  /**
   * Primitive flags: they are never null and start as false.
   */
  private boolean valid;
  private boolean taken;

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public boolean isTaken() {
    return taken;
  }

  public void setTaken(boolean taken) {
    this.taken = taken;
  }

}
