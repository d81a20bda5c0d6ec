/*
 * Maps the server's field search mode strings to constants that also say whether searching is
 * enabled. safeFromValue turns null into an empty string and lower-cases the input, then fromValue
 * returns the exact match or throws IllegalArgumentException.
 */
package com.talrerel.osmose.core.model.enums.fields;

public enum FieldSearchType {

  /**
   * DISABLED is the only constant whose isEnabled is false.
   */
  DISABLED("disabled", false),
  CONTAINS("contains", true),
  /**
   * The server string has an underscore, so "minmax" matches nothing and throws.
   */
  MINMAX("min_max", true);

  private final String serverValue;
  private final boolean isEnabled;

  FieldSearchType(String pServerValue, boolean pIsEnabled) {
    serverValue = pServerValue.toLowerCase();
    isEnabled = pIsEnabled;
  }

  /** @return FieldSearchType server value. */
  public final String serverValue() {
    return serverValue;
  }

  public final boolean isEnabled() {
    return isEnabled;
  }

  public static FieldSearchType safeFromValue(String serverValue) {
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  public static FieldSearchType fromValue(String serverValue) {
    for (FieldSearchType value : FieldSearchType.values()) {
      if (value.serverValue.equals(serverValue)) {
        return value;
      }
    }

    throw new IllegalArgumentException("Unrecognized field search type : " + serverValue);
  }
}
