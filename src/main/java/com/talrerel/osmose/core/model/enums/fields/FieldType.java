/*
 * Maps the server's field type strings to constants, with safeFromValue lower-casing and
 * null-guarding input before the exact lookup.
 */
package com.talrerel.osmose.core.model.enums.fields;

public enum FieldType {

  NUMERIC("numeric"),
  TEXT("text");

  private final String serverValue;

  FieldType(String pServerValue) {
    serverValue = pServerValue.toLowerCase();
  }

  /** @return FieldType server value. */
  public final String serverValue() {
    return serverValue;
  }

  public static FieldType safeFromValue(String serverValue) {
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  /**
   * Matching is case-sensitive, so "TEXT" throws here but resolves through safeFromValue; an empty
   * string always throws.
   */
  public static FieldType fromValue(String serverValue) {
    for (FieldType value : FieldType.values()) {
      if (value.serverValue.equals(serverValue)) {
        return value;
      }
    }

    throw new IllegalArgumentException("Unrecognized field type : " + serverValue);
  }
}
