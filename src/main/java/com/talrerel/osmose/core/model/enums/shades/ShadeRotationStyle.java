/*
 * Maps the server's shade rotation strings to three states. safeFromValue replaces null with an
 * empty string and lower-cases it, then fromValue returns the exact match or throws
 * IllegalArgumentException.
 */
package com.talrerel.osmose.core.model.enums.shades;

public enum ShadeRotationStyle {
  DEACTIVATED("shade_rotation_deactivated"),
  ACTIVATED("shade_rotation_activated"),
  ACTIVABLE("shade_rotation_activable");

  private final String serverValue;

  ShadeRotationStyle(String pServerValue) {
    serverValue = pServerValue.toLowerCase();
  }

  /** @return ShadeRotationStyle server value. */
  public final String serverValue() {
    return serverValue;
  }

  /**
   * Example: "SHADE_ROTATION_ACTIVABLE" is lower-cased and returns ACTIVABLE; null becomes "" and
   * throws.
   */
  public static ShadeRotationStyle safeFromValue(String serverValue) {
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  public static ShadeRotationStyle fromValue(String serverValue) {
    for (ShadeRotationStyle value : ShadeRotationStyle.values()) {
      if (value.serverValue.equals(serverValue)) {
        return value;
      }
    }

    throw new IllegalArgumentException("Unrecognized shade rotation style : " + serverValue);
  }
}
