/*
 * A plain bean that holds a device type code and a locale string; deviceType is a boxed Integer,
 * so it stays null until it is set.
 */
package de.gartatra.washapp.android.rest.response;

/**
 * Device class, sent with a new user.
 *
 */
public class Device {

  private Integer deviceType;
  private String locale;

  public Integer getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(Integer deviceType) {
    this.deviceType = deviceType;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

}
