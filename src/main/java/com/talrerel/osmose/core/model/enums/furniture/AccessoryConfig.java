package com.talrerel.osmose.core.model.enums.furniture;

/**
 * Accessory configuration of a furniture: themes of its assembly (new system), or accessories of
 * the furniture itself.
 */
public enum AccessoryConfig {
  NO_CONFIG(false, false),
  ZERO_OR_ONE_THEME(true, true),
  ONE_THEME_WITH_PRICE(true, true),
  MULTIPLE_THEME(true, true),
  MULTIPLE_ACCESSORIES(true, false);

  public final boolean isConfigurable, useNewSystem;

  AccessoryConfig(boolean pIsConfigurable, boolean pUseNewSystem) {
    isConfigurable = pIsConfigurable;
    useNewSystem = pUseNewSystem;
  }
}
