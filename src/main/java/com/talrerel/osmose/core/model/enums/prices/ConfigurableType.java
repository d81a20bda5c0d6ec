/*
 * Maps the server's configurable type string to a constant. safeFromValue null-guards and
 * lower-cases input, then fromValue returns the exact match or throws.
 */
package com.talrerel.osmose.core.model.enums.prices;

public enum ConfigurableType {

  SHADE("shade");

  private final String serverValue;

  ConfigurableType(String pServerValue) {
    serverValue = pServerValue.toLowerCase();
  }

  /** @return ConfigurableType server value. */
  public final String serverValue() {
    return serverValue;
  }

  public static ConfigurableType safeFromValue(String serverValue) {
    return fromValue((serverValue == null ? "" : serverValue).toLowerCase());
  }

  /**
   * With one constant, only "shade" succeeds; null passed here directly throws, naming null in the
   * message.
   */
  public static ConfigurableType fromValue(String serverValue) {
    for (ConfigurableType value : ConfigurableType.values()) {
      if (value.serverValue.equals(serverValue)) {
        return value;
      }
    }

    throw new IllegalArgumentException("Unrecognized configurable type : " + serverValue);
  }
}
