/*
 * Computes a theme's price for one configuration and its catalog. The list price is the theme's
 * display price times the model's corrected price coefficient for the catalog, plus the theme's
 * ecotax when the model's ecotax mode is TO_INCLUDE. price() returns zero when the configuration
 * ignores item prices, and overridenPrice() is present only when the configuration's overriders
 * link a price to the theme. The string methods format these results with the catalog's money
 * symbol.
 */
package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.objects.server.BaseTheme;
import com.talrerel.osmose.core.model.objects.server.Theme;

import java.io.Serializable;
import java.math.BigDecimal;

public final class ThemePrices implements Serializable {

  /**
   * Every price here reads its configuration and catalog from this object.
   */
  private final ConfigurationPrices configPrice;

  public ThemePrices(final ConfigurationPrices configPrice) {
    this.configPrice = configPrice;
  }

  /**
   * Absent unless the overriders link a price to this theme; when present, the value is the
   * ordinary list price, not the linked price itself.
   */
  public final Optional<BigDecimal> overridenPrice(final Theme theme) {
    return this.configPrice.configuration
      .overriders()
      .linkedPrice(theme)
      .isPresent()
      ? Optional.of(this.priceForList(theme))
      : Optional.absent();
  }

  /**
   * Zero whenever the configuration ignores item prices (asked with an absent argument), otherwise
   * the list price.
   */
  public final BigDecimal price(final BaseTheme theme) {
    return this.configPrice.configuration.ignoreItemsPrices(Optional.absent())
      ? BigDecimal.ZERO
      : this.priceForList(theme);
  }

  public final BigDecimal priceForList(final BaseTheme<?> theme) {
    return this.priceForListInternal(theme, false);
  }

  /**
   * Same computation as the list price but skips the configuration's displayPrice check, so a
   * price is computed even when display is off.
   */
  public final BigDecimal priceForPreparation(final BaseTheme<?> theme) {
    return this.priceForListInternal(theme, true);
  }

  private BigDecimal priceForListInternal(final BaseTheme<?> theme, final boolean forPreparation) {
    BigDecimal price = BigDecimal.ZERO;
    // When this is not a preparation price and display is off, the result stays zero without
    // reading the theme.
    if (forPreparation || this.configPrice.configuration.displayPrice(true)) {
      final Optional<BigDecimal> displayPrice = theme.displayPrice();
      final BigDecimal ecotaxPrice = this.ecotax(theme);
      // Without a display price the base stays zero, yet included ecotax can still be added, so no
      // display price and an ecotax of 2 gives 2.
      if (displayPrice.isPresent()) {
        price =
          displayPrice.get().multiply(Model.instance().correctedPriceCoefficient(this.configPrice.catalog()));
      }
      // With display price 10, coefficient 1.2 and ecotax 0.5, TO_INCLUDE gives 12.5 and any other
      // mode gives 12.
      if (ecotaxPrice.compareTo(BigDecimal.ZERO) != 0 && Model.ecotaxMode().equals(EcotaxMode.TO_INCLUDE)) {
        price = price.add(ecotaxPrice);
      }
    }

    return price;
  }

  /**
   * A theme with no raw ecotax counts as zero.
   */
  public final BigDecimal ecotax(final BaseTheme<?> theme) {
    return theme.rawEcotax().or(BigDecimal.ZERO);
  }

  /**
   * Built on price(), so it shows zero when item prices are ignored, while priceAsStringForList
   * does not.
   */
  public final String priceAsString(final BaseTheme theme) {
    return Model.instance().priceAsStringWithMoneySymbol(this.configPrice.catalog(), this.price(theme));
  }

  public final String priceAsStringForList(final BaseTheme theme) {
    return Model.instance().priceAsStringWithMoneySymbol(this.configPrice.catalog(), this.priceForList(theme));
  }
}
