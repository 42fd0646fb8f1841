/*
 * Bundles a user account, a device and a PIN into one registration body, which the register call
 * also returns.
 */
package de.gartatra.washapp.android.rest.response;

/**
 * Create user class.
 *
 */
public class CreateUser {

  /**
   * The fields keep a vo prefix while their accessors drop it.
   */
  private UserAccount voUserAccount;
  private Device voDevice;
  private String pin;

  public UserAccount getUserAccount() {
    return voUserAccount;
  }

  public void setUserAccount(UserAccount userAccount) {
    this.voUserAccount = userAccount;
  }

  public Device getDevice() {
    return voDevice;
  }

  public void setDevice(Device device) {
    this.voDevice = device;
  }

  public String getPin() {
    return pin;
  }

  public void setPin(String pin) {
    this.pin = pin;
  }

}
