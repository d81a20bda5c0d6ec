package com.talrerel.osmose.core.model.application;

import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.math.BigDecimal;

/**
 * Interface of the application layer. Must include all functionalities that depend on the
 * application.
 */
public interface ModelApp {

  /**
   * @param catalog a catalog.
   * @return an indication if the catalog requires some specials corrected prices display.
   */
  boolean correctedPriceDisplay(final Catalog catalog);

  /**
   * @param catalog a catalog.
   * @return the coefficient to apply on the prices of the catalog.
   */
  BigDecimal correctedPriceCoefficient(final Catalog catalog);

  /**
   * @param catalog a catalog.
   * @return the correctedCurrency to display in the app.
   */
  String correctedCurrency(final Catalog catalog);

  /** @return the ecotax mode. */
  EcotaxMode ecotaxMode();

  /**
   * @param catalog a catalog.
   * @param original a price to displayed in the application.
   * @return the price converted with the corrected price coefficients and currency.
   */
  String priceAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal original);

  /**
   * @param catalog a catalog.
   * @param original an ecotax to displayed in the application.
   * @return the ecotax as a string with the money symbol.
   */
  String ecotaxAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal original);

  /**
   * @param type a type of {@link Strings}.
   * @return the corresponding string.
   */
  String text(final Strings type);

  /**
   * @param formatType a type of {@link FormatType}.
   * @param toFormat a text to format with the rules.
   * @return the text to display.
   */
  String formatText(final FormatType formatType, final String toFormat);

  /**
   * @return the defined project sorting for the application.
   */
  ProjectSorting projectSorting();
}
