/*
 * Maps the server's price application strings to constants. safeFromValue replaces null with an
 * empty string and lower-cases it, then fromValue returns the exact match or throws
 * IllegalArgumentException.
 */
package com.talrerel.osmose.core.model.enums.prices;

public enum Application {

  ACCESSORIES("accessories"),
  ALL_BUT_ONE_BY_TARGET("all_but_one_by_target"),
  ONCE_BY_CONFIGURATION("once_by_configuration");

  private final String serverValue;

  Application(String pServerValue) {
    serverValue = pServerValue.toLowerCase();
  }

  /** @return Application server value. */
  public final String serverValue() {
    return serverValue;
  }

  public static Application safeFromValue(String serverValue) {
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  /**
   * Case-sensitive, so "ACCESSORIES" throws here but matches via safeFromValue.
   */
  public static Application fromValue(String serverValue) {
    for (Application value : Application.values()) {
      if (value.serverValue.equals(serverValue)) {
        return value;
      }
    }

    throw new IllegalArgumentException("Unrecognized application : " + serverValue);
  }
}
