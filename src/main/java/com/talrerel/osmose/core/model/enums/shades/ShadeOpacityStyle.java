/*
 * Maps the server's blackout support strings to three states. safeFromValue replaces null with an
 * empty string and lower-cases it, then fromValue returns the exact match or throws
 * IllegalArgumentException.
 */
package com.talrerel.osmose.core.model.enums.shades;

public enum ShadeOpacityStyle {
  DEACTIVATED("blackout_support_deactivated"),
  ACTIVATED("blackout_support_activated"),
  ACTIVABLE("blackout_support_activable");

  private final String serverValue;

  ShadeOpacityStyle(String pServerValue) {
    serverValue = pServerValue.toLowerCase();
  }

  /** @return ShadeOpacityStyle server value. */
  public final String serverValue() {
    return serverValue;
  }

  /**
   * Example: null becomes "" and throws; "Blackout_Support_Activated" becomes lower case and
   * returns ACTIVATED.
   */
  public static ShadeOpacityStyle safeFromValue(String serverValue) {
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  public static ShadeOpacityStyle fromValue(String serverValue) {
    for (ShadeOpacityStyle value : ShadeOpacityStyle.values()) {
      if (value.serverValue.equals(serverValue)) {
        return value;
      }
    }

    throw new IllegalArgumentException("Unrecognized shade opacity style : " + serverValue);
  }
}
