/*
 * Holds the optional reference, price and ecotax that an item takes for one theme id. Each value
 * can be absent on its own, and all four are set once in the constructor.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Reference, price and ecotax that an item takes for one theme.
 */
public class EcolixOption implements Serializable {
  /**
   * A plain long with no Optional, so every option names a theme.
   */
  private final long themeId;
  private final Optional<String> reference;
  /**
   * BigDecimal keeps decimal amounts exact, which float would not.
   */
  private final Optional<BigDecimal> price;
  private final Optional<BigDecimal> ecotax;

  public EcolixOption(final long themeId, final Optional<String> reference,
      final Optional<BigDecimal> price, final Optional<BigDecimal> ecotax) {
    this.themeId = themeId;
    this.reference = reference;
    this.price = price;
    this.ecotax = ecotax;
  }

  public final long themeId() {
    return themeId;
  }

  public final Optional<String> reference() {
    return reference;
  }

  public final Optional<BigDecimal> price() {
    return price;
  }

  public final Optional<BigDecimal> ecotax() {
    return ecotax;
  }
}
