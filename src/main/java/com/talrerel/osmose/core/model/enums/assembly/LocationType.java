/*
 * Converts the location strings female and male to constants and back; safeFromValue lowercases
 * its input before the exact match.
 */
package com.talrerel.osmose.core.model.enums.assembly;

/** Location type enum. */
public enum LocationType {
  /** LocationType_FEMALE constant. */
  FEMALE("female"),

  /** LocationType_MALE constant. */
  MALE("male");

  private final String serverValue;

  LocationType(final String serverValue) {
    this.serverValue = serverValue.toLowerCase();
  }

  public static LocationType safeFromValue(final String serverValue) {
    // Nothing is caught here: null becomes "", which matches neither constant, so null and any
    // unknown value throw IllegalArgumentException.
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  public static LocationType fromValue(final String serverValue) {
    for (final LocationType locationType : LocationType.values()) {
      if (locationType.serverValue.equals(serverValue)) {
        return locationType;
      }
    }
    throw new IllegalArgumentException("Unrecognized location type : " + serverValue);
  }

  public final String serverValue() {
    return serverValue;
  }
}
