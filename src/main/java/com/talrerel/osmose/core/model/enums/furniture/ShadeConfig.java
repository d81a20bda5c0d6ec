/*
 * Describes shade configuration modes by two flags: whether the shade is configurable and whether
 * the main shade button may show.
 */
package com.talrerel.osmose.core.model.enums.furniture;

public enum ShadeConfig {
  NO_CONFIG(false, false),
  ZERO_OR_ONE_THEME(true, false),
  ONE_THEME_WITH_PRICE(true, true),
  /**
   * Same flags as ONE_THEME_WITH_PRICE; the two differ only by identity.
   */
  MULTIPLE_THEME(true, true);

  public final boolean isConfigurable, canDisplayMainShadeButton;

  ShadeConfig(boolean pIsConfigurable, boolean pCanDisplayMainShadeButton) {
    isConfigurable = pIsConfigurable;
    canDisplayMainShadeButton = pCanDisplayMainShadeButton;
  }
}
