package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;

/**
 * A {@link AssemblyTheme} represents a renderable appearance and price for an {@link Accessory}'s {@link AssemblyLocation}.
 * It is also one of the possible {@link BaseTheme} that can be applied to an {@link Accessory} or its {@link AssemblyLocation}.
 */
public class AssemblyTheme extends BaseTheme<AssemblyThemeLink> {

    /**
     * Creates a new {@link AssemblyTheme} with the specified information.
     *
     * @param baseData The base data to create the {@link AssemblyTheme} with.
     */
    public AssemblyTheme(final AssemblyThemeTempData baseData) {
        super(baseData);
    }

    @Override
    public AssemblyTheme copy() {
        // The copy is rebuilt from its temp data. Items that temp data does not carry are then
        // copied onto the built theme, which must exist first.
        final AssemblyThemeTempData tempData = new AssemblyThemeTempData();
        fillTempData(tempData);
        final AssemblyTheme theme = new AssemblyTheme(tempData);
        copyExtraInfoIn(theme);
        return theme;
    }

    @Override
    public boolean useThemePrice() {
        // The theme's own price applies only when it has a raw price.
        return rawPrice().isPresent();
    }

    @Override
    public Optional<BigDecimal> displayPrice() {
        // A display price, once set, takes precedence. Otherwise the raw price is shown, and it
        // may be absent.
        return displayPrice == null ? rawPrice() : Optional.fromNullable(displayPrice);
    }

    @Override
    protected SortingOrder sortingOrder(final ItemSorting sorting) {
        return sorting.assemblyThemes;
    }

    @Override
    public Pair<FileableType, Long> getFileableInfo() {
        // Documents for this theme are filed under the assembly-theme type and the theme's id.
        return new Pair<>(FileableType.FILEABLE_TYPE_ASSEMBLY_THEME, id());
    }

    /**
     * Temporary data for {@link AssemblyTheme}.
     * Used at object creation's time.
     */
    public static class AssemblyThemeTempData extends BaseThemeTempData {
    }

}
