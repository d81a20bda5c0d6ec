/*
 * Builds minimal catalogue objects and a fixed ModelApp for the core tests, without any database.
 * Furnitures and accessories are made by filling a temp-data object after initAsEmpty and passing
 * it to the constructor. configuration wraps a furniture in a new Configuration. TestModelApp
 * answers every price and text question with constants, except project sorting, which tests change
 * through its public field.
 */
package com.talrerel.osmose.core.model;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

/** Catalogue objects and application layer shared by the core tests. */
public final class ModelFixtures {

    /** The application layer as the Android app gives it: prices shown with a 1.2 coefficient. */
    public static final class TestModelApp implements ModelApp {
        /**
         * Mutable so a test can switch the sorting. ModelRulesTest calls
         * ItemSorting.invalidateProjectSorting after each change so the new value is read.
         */
        public ProjectSorting sorting = ProjectSorting.DATE;

        @Override public boolean correctedPriceDisplay(final Catalog catalog) { return true; }
        /**
         * Applied to every catalogue, so a price of 100 is shown as 120.
         */
        @Override public BigDecimal correctedPriceCoefficient(final Catalog catalog) { return new BigDecimal("1.2"); }
        @Override public String correctedCurrency(final Catalog catalog) { return "EUR"; }
        @Override public EcotaxMode ecotaxMode() { return EcotaxMode.TO_INCLUDE; }
        @Override public String priceAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal original) {
            // Trailing zeros are stripped, so 120.00 prints as "120 EUR".
            return original.stripTrailingZeros().toPlainString() + " EUR";
        }
        @Override public String ecotaxAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal original) {
            return "eco " + original.stripTrailingZeros().toPlainString();
        }
        /**
         * Texts are the enum constant names, so assertions need no translated strings.
         */
        @Override public String text(final Strings type) { return type.name(); }
        @Override public String formatText(final FormatType formatType, final String toFormat) { return toFormat; }
        @Override public ProjectSorting projectSorting() { return sorting; }
    }

    public static Furniture furniture(final long id, final String price, final String ecotax) {
        final Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
        // initAsEmpty runs first, so every field not set below keeps the defaults it sets before
        // the constructor reads the data.
        data.initAsEmpty();
        data.id = id;
        data.name = "Sofa " + id;
        data.reference = "REF" + id;
        // The price and ecotax strings must parse as BigDecimal, or construction throws
        // NumberFormatException.
        data.price = Optional.of(new BigDecimal(price));
        data.ecotax = Optional.of(new BigDecimal(ecotax));
        data.displayPrice = true;
        return new Furniture(data);
    }

    public static Accessory accessory(final long id, final long instanceId, final String price, final String ecotax) {
        final Accessory.AccessoryTempData data = new Accessory.AccessoryTempData();
        data.initAsEmpty();
        data.id = id;
        data.name = "Cushion " + id;
        data.reference = "ACC" + id;
        data.price = Optional.of(new BigDecimal(price));
        data.ecotax = Optional.of(new BigDecimal(ecotax));
        // Ties the accessory to instance instanceId. It uses location (0, -1) with no targets and
        // compatibility (1, 3), and every accessory built here shares these constants.
        data.relationship = PartInstance.from(
                Optional.of(instanceId),
                new PartInstance.PartLocation(0L, -1L, Collections.<PartInstance.PartTarget>emptyList()),
                new PartInstance.PartCompatibility(1L, 3L));
        return new Accessory(data);
    }

    public static Configuration configuration(final Furniture furniture) {
        // Each configuration starts with id -1 and the epoch date, and the furniture is set on it
        // afterwards.
        final Configuration configuration = new Configuration(-1L, new Date(0L));
        configuration.setFurniture(furniture);
        return configuration;
    }

}
