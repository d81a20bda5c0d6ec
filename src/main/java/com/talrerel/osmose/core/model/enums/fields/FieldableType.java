/*
 * Maps the server's fieldable type string to a constant, with safeFromValue null-guarding and
 * lower-casing input before the exact lookup.
 */
package com.talrerel.osmose.core.model.enums.fields;

public enum FieldableType {

  FURNITURE("furniture");

  private final String serverValue;

  FieldableType(String pServerValue) {
    serverValue = pServerValue.toLowerCase();
  }

  /** @return FieldableType server value. */
  public final String serverValue() {
    return serverValue;
  }

  public static FieldableType safeFromValue(String serverValue) {
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  /**
   * With one constant, any input other than "furniture" throws IllegalArgumentException;
   * "Furniture" only matches through safeFromValue.
   */
  public static FieldableType fromValue(String serverValue) {
    for (FieldableType value : FieldableType.values()) {
      if (value.serverValue.equals(serverValue)) {
        return value;
      }
    }

    throw new IllegalArgumentException("Unrecognized fieldable type : " + serverValue);
  }
}
