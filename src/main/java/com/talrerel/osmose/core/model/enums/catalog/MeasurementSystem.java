/*
 * Maps the server strings imperial and metric to constants, each paired with the Strings key fixed
 * at its declaration. Lookups compare against the lowercased stored value, so
 * safeFromValue("METRIC") yields METRIC while fromValue("METRIC") throws.
 */
package com.talrerel.osmose.core.model.enums.catalog;

import com.talrerel.osmose.core.model.enums.application.Strings;

/** Measurement system enum. */
public enum MeasurementSystem {
  /** MeasurementSystem_IMPERIAL constant. */
  IMPERIAL("imperial", Strings.FURNITURE_DIMENSION_UNIT_INCH),

  /** MeasurementSystem_METRIC constant. */
  METRIC("metric", Strings.FURNITURE_DIMENSION_UNIT_CM);

  private final String serverValue;
  private final Strings associatedStringKey;

  MeasurementSystem(final String serverValue, final Strings associatedStringKey) {
    // Storing the lowercased form keeps every stored value comparable with the lowercased input
    // that safeFromValue passes to fromValue.
    this.serverValue = serverValue.toLowerCase();
    this.associatedStringKey = associatedStringKey;
  }

  public static MeasurementSystem safeFromValue(final String serverValue) {
    // Null or unrecognized input gets no default: it reaches fromValue and throws
    // IllegalArgumentException.
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  public static MeasurementSystem fromValue(final String serverValue) {
    for (final MeasurementSystem measurementSystem : MeasurementSystem.values()) {
      if (measurementSystem.serverValue.equals(serverValue)) {
        return measurementSystem;
      }
    }
    throw new IllegalArgumentException("Unrecognized measurement system : " + serverValue);
  }

  public final String serverValue() {
    return serverValue;
  }

  public final Strings associatedStringKey() {
    return associatedStringKey;
  }
}
