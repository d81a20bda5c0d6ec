/*
 * Maps the server's price variable strings to constants. safeFromValue null-guards and lower-cases
 * input before the exact lookup in fromValue, which throws IllegalArgumentException on a miss.
 */
package com.talrerel.osmose.core.model.enums.prices;

public enum Variable {

  IGNORE_PRICE("ignore_price"),
  PERCENT_FURNITURE_PRICE("percent_furniture_price");

  private final String serverValue;

  Variable(String pServerValue) {
    serverValue = pServerValue.toLowerCase();
  }

  /** @return Variable server value. */
  public final String serverValue() {
    return serverValue;
  }

  public static Variable safeFromValue(String serverValue) {
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  /**
   * Case-sensitive: "Ignore_Price" throws here but resolves through safeFromValue.
   */
  public static Variable fromValue(String serverValue) {
    for (Variable value : Variable.values()) {
      if (value.serverValue.equals(serverValue)) {
        return value;
      }
    }

    throw new IllegalArgumentException("Unrecognized variable : " + serverValue);
  }
}
