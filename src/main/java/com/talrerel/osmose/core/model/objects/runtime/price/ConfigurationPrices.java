package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.BaseTheme;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

/**
 * Prices for a Configuration.
 */
public class ConfigurationPrices implements Serializable {

  /**
   * These helpers receive this before the constructor body sets configuration, so their
   * constructors must only store the reference and not read configuration.
   */
  private final ConfigurableManager configurableManager = new ConfigurableManager(this);
  private final FurniturePrices furniturePrices = new FurniturePrices(this);
  private final PartPrices partPrices = new PartPrices(this);
  private final ThemePrices themePrices = new ThemePrices(this);

  final Configuration configuration;

  /**
   * @param config Reference configuration.
   */
  public ConfigurationPrices(final Configuration config) {
    this.configuration = config;
  }

  /**
   * @return The configurable manager for this configuration.
   */
  public final ConfigurableManager configurables() {
    return this.configurableManager;
  }

  /**
   * @return Price and Ecotax handling for the Furniture of the Configuration.
   */
  public final FurniturePrices furniture() {
    return this.furniturePrices;
  }

  /**
   * @return Price and Ecotax Handling for the Parts of the Configuration.
   */
  public final PartPrices parts() {
    return this.partPrices;
  }

  /**
   * @return Price and Ecotax Handling for the Themes of the Configuration.
   */
  public final ThemePrices themes() {
    return this.themePrices;
  }

  /**
   * No null check on the furniture, so callers need a configuration with furniture.
   */
  final Catalog catalog() {
    return this.configuration.furniture().catalog();
  }

  /**
   * @param orderConfigurations Configurations for our order.
   * @return The formatted total price and the formatted total ecotax.
   *         Both are empty Strings if the total price is zero or there is no
   *         catalog; the ecotax is also an empty String if it is zero.
   */
  public static Pair<String, String> totalPriceAndEcotax(
    /* NotNull */ final Collection<Configuration> orderConfigurations
  ) {
    /* Data to display. */
    String price = "";
    String ecotax = "";
    /* Prices and ecotax. */
    BigDecimal totalPrice = BigDecimal.ZERO;
    BigDecimal totalEcotax = BigDecimal.ZERO;
    /* Catalog. */
    Catalog catalog = null;
    /* Fill prices for orders. */
    for (final Configuration configuration : orderConfigurations) {
      totalPrice = totalPrice.add(configuration.prices().total());
      totalEcotax = totalEcotax.add(configuration.prices().totalEcotax());
      if (configuration.furniture() != null) {
        catalog = configuration.furniture().catalog();
      }
    }
    /* Print prices and ecotax prices only if the default price is not zero */
    if (totalPrice.compareTo(BigDecimal.ZERO) != 0 && catalog != null) {
      /* Format the price for display. */
      price = Model.instance().priceAsStringWithMoneySymbol(catalog, totalPrice);
      if (totalEcotax.compareTo(BigDecimal.ZERO) != 0) {
        /* Format the ecotax for display. */
        ecotax = Model.instance().ecotaxAsStringWithMoneySymbol(catalog, totalEcotax);
      }
    }

    return new Pair<String, String>(price, ecotax);
  }

  /**
   * @return Total price of the configuration.
   */
  public final BigDecimal total() {
    BigDecimal price = BigDecimal.ZERO;

    // When the configuration hides prices, the total is zero whatever its contents.
    if (this.configuration.displayPrice(true)) {
      if (this.configuration.themeInstance().theme().isPresent()) {
        final Optional<BigDecimal> optionalTotalPrice =
          this.themePrices.overridenPrice(this.configuration.themeInstance().theme().get());
        // An overridden theme price is the whole total: furniture, shades and accessories are not
        // added.
        if (optionalTotalPrice.isPresent()) {
          return optionalTotalPrice.get();
        }
      }
      if (this.configuration.furniture() != null) {
        price = price.add(this.furniturePrices.price());
      }

      /* Prices of themes. */
      if (this.configuration.themeInstance().hasThemeWithPrice()) {
        final BigDecimal theme = this.configuration.themeInstance().theme().get().price();
        price = price.add(theme);
      } else {
        for (final Shade shade : this.configuration.shades().values()) {
          price = price.add(this.partPrices.price(shade));
        }
      }

      /* Prices of assembly themes. */
      if (this.configuration.assemblyThemeInstance().hasThemeWithPrice()) {
        final BigDecimal assemblyTheme =
          this.configuration.assemblyThemeInstance().theme().get().price();
        price = price.add(assemblyTheme);
      } else {
        for (final Accessory accessory : this.configuration.accessories().values()) {
          price = price.add(this.partPrices.price(accessory));
        }
      }
    }
    return price;
  }

  /**
   * @return Total ecotax of the configuration.
   */
  public final BigDecimal totalEcotax() {
    /* Output. */
    BigDecimal result = BigDecimal.ZERO;
    /* Sum up furniture ecotax. */
    if (this.configuration.furniture() != null) {
      // Not gated by displayPrice(true) here: FurniturePrices.ecotax checks the furniture's own
      // display flag, and PartPrices.ecotax checks the configuration's.
      result = result.add(this.furniturePrices.ecotax());
    }
    /* Sum up accessories ecotax. */
    if (!this.configuration.assemblyThemeInstance().hasThemeWithPrice()) {
      // Skipped when a priced assembly theme is present, matching total(). Shade ecotax is never
      // summed here; theme ecotax is added whenever any theme is present.
      for (final Accessory accessory : this.configuration.accessories().values()) {
        result = result.add(this.partPrices.ecotax(accessory));
      }
    }
    /* Sum up themes ecotax. */
    if (this.configuration.themeInstance().theme().isPresent()) {
      /* Themes ecotax. */
      final BigDecimal partsEcotax =
        this.themePrices.ecotax((BaseTheme) this.configuration.themeInstance().theme().get());
      result = result.add(partsEcotax);
    }
    return result;
  }

  /**
   * @return
   *     The formatted total price of the configuration with its money symbol,
   *     or an empty String if it is not positive.
   */
  public final String totalAsString() {
    final BigDecimal totalPrice = this.total();

    String priceString = "";
    // Only a positive total is formatted; zero or negative gives an empty string.
    if (totalPrice.compareTo(BigDecimal.ZERO) > 0) {
      priceString = Model.instance().priceAsStringWithMoneySymbol(catalog(), totalPrice);
    }

    return priceString;
  }

  /**
   * @return
   *     The formatted ecotax of the configuration with its money symbol,
   *     or an empty String if it is not positive.
   */
  public final String totalEcotaxAsString() {
    final BigDecimal totalEcotax = this.totalEcotax();

    String priceString = "";
    if (totalEcotax.compareTo(BigDecimal.ZERO) > 0) {
      priceString = Model.instance().ecotaxAsStringWithMoneySymbol(catalog(), totalEcotax);
    }

    return priceString;
  }
}
