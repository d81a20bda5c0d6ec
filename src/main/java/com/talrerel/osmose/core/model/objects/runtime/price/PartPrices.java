package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.server.Shade;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Parts prices for a configuration.
 *
 * <p>
 * Including prices adapted to the shades.
 * </p>
 */
public final class PartPrices implements Serializable {

  private final ConfigurationPrices configPrice;

  /**
   * @param config Reference configuration price.
   */
  public PartPrices(final ConfigurationPrices config) {
    this.configPrice = config;
  }

  /**
   * @param part The part.
   * @return The price of the part.
   */
  public final BigDecimal price(final FurniturePart part) {
    return this.priceInternal(part, true, true);
  }

  /**
   * @param part The part.
   * @return The price of the part, without applying the price coefficient.
   */
  public final BigDecimal priceNoCoeff(final FurniturePart part) {
    return this.priceInternal(part, true, false);
  }

  /**
   * @param part The part.
   * @return The price of the part as a string, with the money symbol.
   */
  public final String priceAsString(final FurniturePart part) {
    return Model.instance().priceAsStringWithMoneySymbol(this.configPrice.catalog(), this.price(part));
  }

  /**
   * @param part The part.
   * @return Ecotax of the part.
   */
  public final BigDecimal ecotax(final FurniturePart part) {
    BigDecimal ecotax;
    // An ignored part type, or a configuration that hides prices, gives zero ecotax.
    if (this.configPrice.configuration.ignoreItemsPrices(Optional.of(part.partType()))) {
      ecotax = BigDecimal.ZERO;
    } else {
      final Optional<BigDecimal> rawEcotax = part.rawEcotax();
      ecotax =
        rawEcotax.isPresent() && this.configPrice.configuration.displayPrice(true) ? rawEcotax.get() : BigDecimal.ZERO;
    }
    return ecotax;
  }

  /**
   * @param part The part.
   * @return The ecotax of the part with the money symbol, or an empty string
   *         if it is not positive.
   */
  public final String ecotaxAsString(final FurniturePart part) {
    final BigDecimal partEcotax = this.ecotax(part);
    return partEcotax.compareTo(BigDecimal.ZERO) <= 0
      ? ""
      : Model.instance().ecotaxAsStringWithMoneySymbol(this.configPrice.catalog(), partEcotax);
  }

  private BigDecimal priceInternal(
    final FurniturePart part,
    final boolean applyUnits,
    final boolean applyCoeff) {
    BigDecimal price;

    // Ignored types and hidden prices give zero before any shade adjustment runs.
    if (this.configPrice.configuration.ignoreItemsPrices(Optional.of(part.partType())) ||
      !this.configPrice.configuration.displayPrice(true)) {
      price = BigDecimal.ZERO;
    } else {
      final Optional<BigDecimal> number = part.rawPrice(true);

      // The included ecotax is added before the unit multiplication, so it scales with the units.
      // Example: raw 10, coefficient 2, ecotax 1, 3 units gives (10 x 2 + 1) x 3 = 63.
      if (Model.ecotaxMode().equals(EcotaxMode.TO_INCLUDE)) {
        price = this.ecotax(part);
      } else {
        price = BigDecimal.ZERO;
      }

      if (number.isPresent()) {
        BigDecimal basePrice = number.get();
        basePrice =
          applyCoeff
            ? basePrice.multiply(Model.instance().correctedPriceCoefficient(this.configPrice.catalog()))
            : basePrice;
        price = basePrice.add(price);

        /* Adapt price to shades with units. */
        if (applyUnits && part.partType() == ModelType.shade) {
          final Shade shade = (Shade) part;
          final Optional<BigDecimal> unitsNumber = shade.numberOfUnitsForSurface();

          price = unitsNumber.isPresent() ? price.multiply(unitsNumber.get()) : price;
        }
      }

      // Shade prices always go through the configurable manager, even without a raw price, so a
      // price configuration can replace the amount entirely.
      if (part.partType() == ModelType.shade) {
        price = this.configPrice.configurables().adjustPriceOf((Shade) part, price);
      }
    }

    return price;
  }

  /**
   * @param shade The shade.
   * @param shouldIncludePrice Whether to append the unit price.
   * @return The number of units of the shade with its unit, if the shade has
   *         unit details and its price is displayed.
   */
  public final Optional<String> numberOfUnitsDetails(final Shade shade, final boolean shouldIncludePrice) {
    Optional<String> detailsString;
    if (this.configPrice.configuration.ignoreItemsPrices(Optional.of(shade.partType())) ||
      !this.configPrice.configuration.displayPrice(true) || !shade.hasUnitDetails(true)) {
      detailsString = Optional.absent();
    } else {
      // Read only after hasUnitDetails(true) has passed.
      final BigDecimal unitNumber = shade.numberOfUnitsForSurface().get();
      final StringBuilder builder = new StringBuilder(unitNumber.toPlainString())
        .append(" ")
        .append(shade.unit().get());
      // The result reads "<units> <unit> : <units> x <unit price>".
      if (shouldIncludePrice) {
        builder
          .append(" : ")
          .append(unitNumber.toPlainString())
          .append(" x ")
          .append(
            Model.instance().priceAsStringWithMoneySymbol(
              this.configPrice.catalog(), this.priceInternal(shade, false, true)));
      }
      detailsString = Optional.of(builder.toString());
    }
    return detailsString;
  }
}
