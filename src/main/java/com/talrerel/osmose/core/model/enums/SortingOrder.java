/*
 * Maps sort-order names exchanged with the server to constants by exact string match, with a
 * lenient lookup that falls back to one default.
 */
package com.talrerel.osmose.core.model.enums;

public enum SortingOrder {
  DEFAULT("default"),
  POSITION("position"),
  FAMILY_ASC("family_asc"),
  FAMILY_DSC("family_desc"),
  NAME_ASC("name_asc"),
  NAME_DSC("name_desc"),
  PRICE_ASC("price_asc"),
  PRICE_DSC("price_desc");

  private final String serverValue;

  SortingOrder(final String serverValue) {
    this.serverValue = serverValue;
  }

  /**
   * Looks up the order matching the given server value, case-insensitively. Returns NAME_DSC if
   * not found.
   */
  public static SortingOrder safeFromValue(final String serverValue) {
    // A null input becomes an empty string, which matches no constant, so it also ends in the
    // NAME_DSC fallback.
    final String format = serverValue == null ? "" : serverValue;
    try {
      return fromValue(format.toLowerCase());
    } catch (final IllegalArgumentException e) {
      return NAME_DSC;
    }
  }

  public static SortingOrder fromValue(final String serverValue) {
    for (final SortingOrder order : values()) {
      // The equals check is case-sensitive: fromValue("NAME_ASC") throws, while safeFromValue
      // lowercases the input to "name_asc" first and finds NAME_ASC.
      if (order.serverValue.equals(serverValue)) {
        return order;
      }
    }
    throw new IllegalArgumentException("Unrecognized sorting order : " + serverValue);
  }

  public final String serverValue() {
    return serverValue;
  }
}
