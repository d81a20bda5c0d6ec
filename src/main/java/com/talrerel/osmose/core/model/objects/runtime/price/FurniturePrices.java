package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Price and ecotax of the furniture of a configuration.
 */
public final class FurniturePrices implements Serializable {

  private final ConfigurationPrices configPrice;

  /**
   * @param price Reference prices for the configuration.
   */
  public FurniturePrices(final ConfigurationPrices price) {
    this.configPrice = price;
  }

  /**
   * @return The price of the furniture, its coefficient included.
   */
  public final BigDecimal price() {
    return FurniturePrices.price(Optional.fromNullable(this.configPrice.configuration.furniture()));
  }

  /**
   * @param furniture The furniture.
   * @return Price of the furniture, its coefficient included.
   */
  public static BigDecimal price(final Optional<Furniture> furniture) {
    BigDecimal price;

    // Furniture that is absent or hides its price costs zero.
    if (furniture.isPresent() && furniture.get().displayPrice()) {
      final Optional<Configuration> configuration = Optional.fromNullable(furniture.get().configuration());

      // When the furniture's configuration ignores item prices, its price is that configuration's
      // total.
      if (configuration.isPresent() && configuration.get().ignoreItemsPrices(Optional.<ModelType>absent())) {
        price = configuration.get().prices().total();
      } else {
        final Optional<BigDecimal> basePrice = furniture.get().rawPrice(true);

        // In TO_INCLUDE mode the ecotax starts the sum; otherwise the sum starts at zero.
        if (Model.ecotaxMode().equals(EcotaxMode.TO_INCLUDE)) {
          price = FurniturePrices.ecotax(furniture);
        } else {
          price = BigDecimal.ZERO;
        }

        // The coefficient applies to the raw price only, not the ecotax. Example: raw 100,
        // coefficient 1.2, included ecotax 5 gives 125. Without a raw price the result is just the
        // included ecotax or zero.
        if (basePrice.isPresent()) {
          price =
            basePrice.get().multiply(Model
              .instance()
              .correctedPriceCoefficient(furniture.get().catalog()))
              .add(price);
        }
      }
    } else {
      price = BigDecimal.ZERO;
    }

    return price;
  }

  /**
   * @return The formatted price of the furniture with its money symbol.
   *         An empty string if the price is not positive.
   */
  public final String priceAsString() {
    return FurniturePrices.priceAsString(this.configPrice.configuration.furniture());
  }

  /**
   * @param furniture The furniture.
   * @return The formatted price of the furniture with its money symbol,
   *         or an empty string if the price is not positive.
   */
  public static String priceAsString(final Furniture furniture) {
    final BigDecimal furniturePrice = FurniturePrices.price(Optional.fromNullable(furniture));

    String priceString = "";
    // Only a positive price is formatted; zero or negative gives an empty string.
    if (furniturePrice.compareTo(BigDecimal.ZERO) > 0) {
      priceString = Model.instance().priceAsStringWithMoneySymbol(furniture.catalog(), furniturePrice);
    }

    return priceString;
  }

  /**
   * @return The ecotax of the furniture of the configuration.
   */
  public final BigDecimal ecotax() {
    return this.ecotax(Optional.fromNullable(this.configPrice.configuration.furniture()));
  }

  /**
   * @param optionalFurniture Optional furniture to check.
   * @return Ecotax of the furniture.
   */
  public static BigDecimal ecotax(final Optional<Furniture> optionalFurniture) {
    BigDecimal result = BigDecimal.ZERO;
    if (optionalFurniture.isPresent() && optionalFurniture.get().displayPrice()) {
      // Hidden furniture or a missing raw ecotax gives zero.
      result = optionalFurniture.get().rawEcotax(true).or(BigDecimal.ZERO);
    }
    return result;
  }

  /**
   * @return Ecotax of the furniture of the configuration, as string.
   */
  public final String ecotaxAsString() {
    return FurniturePrices.ecotaxAsString(Optional.fromNullable(this.configPrice.configuration.furniture()));
  }

  /**
   * @param optionalPrice Optional furniture.
   * @return The ecotax as string of the furniture, with the money symbol.
   */
  public static String ecotaxAsString(final Optional<Furniture> optionalPrice) {
    // A null or absent furniture gives an empty string. Unlike priceAsString, a zero ecotax is
    // still formatted.
    return optionalPrice == null || !optionalPrice.isPresent()
      ? ""
      : Model
          .instance()
          .ecotaxAsStringWithMoneySymbol(optionalPrice.get().catalog(), FurniturePrices.ecotax(optionalPrice));
  }
}
