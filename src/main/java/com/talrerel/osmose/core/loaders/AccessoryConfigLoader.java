/*
 * Computes the AccessoryConfig for one assembly when AccessoryConfigCache misses, using only the
 * first row of the price query.
 */
package com.talrerel.osmose.core.loaders;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;

import java.util.concurrent.Callable;

final class AccessoryConfigLoader implements Callable {

    private final AccessoryConfigCache owner;
    private final long assemblyId;

    private AccessoryConfigLoader(AccessoryConfigCache owner, long assemblyId) {
        this.owner = owner;
        this.assemblyId = assemblyId;
    }

    public static Callable create(AccessoryConfigCache owner, long assemblyId) {
        return new AccessoryConfigLoader(owner, assemblyId);
    }

    @Override
    public final Object call() {
        boolean hasMultipleThemes = false;
        boolean hasOneThemeWithPrice = false;

        final PropertyCache properties = this.owner.assemblyThemeQuery().buildPriceQuery(this.assemblyId);
        try {
            if (properties.refresh()) {
                // With no row both flags stay false.
                hasMultipleThemes = properties.getLong(0) > 1;
                hasOneThemeWithPrice = properties.getDouble(1) != null;
            }
        } finally {
            properties.load();
        }

        // Column 0 above 1 takes precedence over a price. (3, null) gives MULTIPLE_THEME and (1,
        // 9.9) gives ONE_THEME_WITH_PRICE. (1, null), or no row at all, gives ZERO_OR_ONE_THEME.
        return hasMultipleThemes
                ? AccessoryConfig.MULTIPLE_THEME
                : hasOneThemeWithPrice
                ? AccessoryConfig.ONE_THEME_WITH_PRICE : AccessoryConfig.ZERO_OR_ONE_THEME;
    }

}
