/*
 * Supplies the ModelApp and ControllerInterface that Model.initialize takes, with fixed answers in
 * place of Android settings. Prices keep their value with no correction and EUR appended, ecotax
 * mode is TO_INCLUDE, and formatting returns the text unchanged. The nested controller answers
 * catalogue questions by querying DataLayerFactory, so the factory must be initialised before
 * those methods run. install swaps both into the model while keeping its current files layer.
 */
package com.talrerel.osmose.android.data;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.application.ControllerInterface;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.math.BigDecimal;

/**
 * The application layer as a plain application gives it: raw prices shown in euros with their
 * ecotax added, texts by their key and projects sorted by name.
 */
public final class PlainModelApp implements ModelApp {

    /**
     * The controller's answers when no setting hides anything: catalogue configurations read
     * through the data layers, as the application controller reads them.
     */
    static final class PlainController implements ControllerInterface {
        @Override public Catalog mainCatalog() { return DataLayerFactory.catalogs().getCatalog(false); }
        @Override public ShadeConfig shadeConfigFor(final long dressingId) {
            return DataLayerFactory.dressingThemes().shadeConfig(dressingId);
        }
        @Override public AccessoryConfig accessoryConfigFor(final long furnitureId, final Optional<Long> assemblyId) {
            // With an assembly, the assembly theme's accessory configuration is used. Otherwise
            // the furniture gets MULTIPLE_ACCESSORIES when the accessories layer reports one
            // exists for it, and NO_CONFIG when it does not.
            return assemblyId.isPresent()
                    ? DataLayerFactory.assemblyThemes().getAccessoryConfig(assemblyId.get())
                    : DataLayerFactory.accessories().exists(furnitureId)
                    ? AccessoryConfig.MULTIPLE_ACCESSORIES : AccessoryConfig.NO_CONFIG;
        }
        /**
         * Every switch the controller exposes answers false, so nothing is force-hidden and
         * approximate accessory matching stays off.
         */
        @Override public boolean forceHidePartsTargets() { return false; }
        @Override public boolean forceHideDatasheetWebLink() { return false; }
        @Override public boolean canDisplayPoicButton() { return false; }
        @Override public boolean enableApproximativeAccessoryMatching() { return false; }
    }

    /** Puts this application layer in the model, keeping the files layer already set. */
    public static void install() {
        // Model.files() is evaluated before initialize runs, so the files layer set earlier, for
        // instance by CatalogCacheFixture.prepare, is passed on.
        Model.initialize(new PlainModelApp(), Model.files(), new PlainController());
        // Called after the new layer is in place, so any later price display uses this layer's
        // answers.
        Model.invalidatePriceDisplay();
    }

    /**
     * Prices always count as corrected, with a coefficient of exactly one.
     */
    @Override public boolean correctedPriceDisplay(final Catalog catalog) { return true; }
    @Override public BigDecimal correctedPriceCoefficient(final Catalog catalog) { return BigDecimal.ONE; }
    @Override public String correctedCurrency(final Catalog catalog) { return "EUR"; }
    @Override public EcotaxMode ecotaxMode() { return EcotaxMode.TO_INCLUDE; }
    /**
     * stripTrailingZeros followed by toPlainString keeps plain digits: 12.50 becomes 12.5 EUR, and
     * 100.00 becomes 100 EUR, not 1E+2 EUR.
     */
    @Override public String priceAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal original) {
        return original.stripTrailingZeros().toPlainString() + " EUR";
    }
    @Override public String ecotaxAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal original) {
        return original.stripTrailingZeros().toPlainString() + " EUR";
    }
    /**
     * A text is its enum constant's name, so CURRENCY_DEFAULT reads as CURRENCY_DEFAULT.
     */
    @Override public String text(final Strings type) { return type.name(); }
    @Override public String formatText(final FormatType formatType, final String toFormat) { return toFormat; }
    @Override public ProjectSorting projectSorting() { return ProjectSorting.NAME; }
}
