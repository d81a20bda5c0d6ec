/*
 * Resolves, per assembly, which accessory-theme arrangement applies, and builds assembly theme
 * objects from query rows. Accessory configs are kept in a Guava cache of up to 50 entries keyed
 * by assembly id. AccessoryConfigLoader fills an entry on a miss, and load() clears the whole
 * cache. Theme lookups query through the shared ProjectSearches and turn the first row into an
 * AssemblyTheme. Each theme then gets its documents and links, and, when it stores no price, a
 * display price derived from the accessories it would bring.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.ProjectSearches;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;

import java.math.BigDecimal;
import java.util.concurrent.ExecutionException;

public final class AccessoryConfigCache extends DataLayer {

    /**
     * Bounded at 50 entries; Guava evicts entries past that size, so a later lookup for an evicted
     * assembly runs the loader again.
     */
    private final Cache<Long, AccessoryConfig> accessoryConfigs = CacheBuilder.newBuilder().maximumSize(50L).build();

    public AccessoryConfigCache(DataLayerFactory dataLayerFactory) {
        super(dataLayerFactory);
    }

    @Override
    public final void load() {
        super.load();
        // Cleared after the base reload so configs computed from earlier data are recomputed on
        // their next request.
        this.accessoryConfigs.invalidateAll();
    }

    /**
     * Package-private so AccessoryConfigLoader can build its price query from the same data
     * source.
     */
    final ProjectSearches assemblyThemeQuery() {
        return factory.dataSource.database().projectSearches();
    }

    public final AccessoryConfig getAccessoryConfig(long assemblyId) {
        try {
            // On a miss Guava runs the loader for this key and stores its result; checked failures
            // from the loader arrive as ExecutionException.
            return this.accessoryConfigs.get(assemblyId, AccessoryConfigLoader.create(this, assemblyId));
        } catch (ExecutionException e) {
            throw new IllegalArgumentException("Cannot retrieve accessory config for assembly " + assemblyId, e);
        }
    }

    public final Optional<AssemblyTheme> getAssemblyTheme(Configuration configuration) {
        Optional<AssemblyTheme> theme = Optional.absent();
        // A query runs only when the furniture's accessory config has both flags set; otherwise
        // the result stays absent.
        if (configuration.furniture().accessoryConfig().isConfigurable && configuration.furniture().accessoryConfig().useNewSystem) {
            // The assembly id Optional must be present, since get() on an absent Guava Optional
            // throws.
            final PropertyCache properties = assemblyThemeQuery().buildThemesQuery(
                    Optional.absent(),
                    configuration.furniture().assemblyId().get(),
                    true,
                    configuration.furniture().catalog().sorting().assemblyThemes
            );
            try {
                // Only the first row is read and any further rows are ignored; the finally block
                // still calls load() if building the theme throws.
                if (properties.refresh())
                    theme = Optional.of(loadAssemblyTheme(properties, configuration, new AssemblyTheme.AssemblyThemeTempData()));
            } finally {
                properties.load();
            }
        }
        return theme;
    }

    /**
     * Retrieve the assembly theme instance for a given identifier.
     * @param assemblyThemeId assembly theme identifier.
     * @param configuration configuration containing assembly to configure.
     * @return assembly theme instance.
     */
    public final Optional<AssemblyTheme> getAssemblyThemeFor(long assemblyThemeId, Configuration configuration) {
        Optional<AssemblyTheme> theme = Optional.absent();
        // Same query as getAssemblyTheme, but restricted to the given theme id and with the third
        // argument false; no accessory-config check is made here.
        final PropertyCache properties = assemblyThemeQuery().buildThemesQuery(
                Optional.of(assemblyThemeId),
                configuration.furniture().assemblyId().get(),
                false,
                configuration.furniture().catalog().sorting().assemblyThemes
        );
        try {
            if (properties.refresh()) theme = Optional.of(loadAssemblyTheme(properties, configuration, new AssemblyTheme.AssemblyThemeTempData()));
        } finally {
            properties.load();
        }
        return theme;
    }

    /**
     * Column indices 0 to 5 must match the column order returned by buildThemesQuery.
     */
    private AssemblyTheme loadAssemblyTheme(PropertyCache properties, Configuration configuration, AssemblyTheme.AssemblyThemeTempData tempData) {
        tempData.id = properties.getLong(0);
        tempData.name = properties.getString(1);

        tempData.price = properties.findBigDecimal(2);
        tempData.isDefault = properties.getBoolean(3);

        tempData.containerId = properties.getLong(4);
        tempData.position = properties.getLong(5);

        final AssemblyTheme theme = new AssemblyTheme(tempData);

        DataLayerFactory.documents().attachDocuments(theme);

        // Links come from the ASSEMBLY_THEME_LINKS data layer, which must be an
        // AssemblyThemeLinkReader or the cast fails.
        final AssemblyThemeLinkReader reader = (AssemblyThemeLinkReader) factory.getDataLayer(
                DataLayerFactory.DataLayerType.ASSEMBLY_THEME_LINKS);
        theme.addLinks(reader.listLinks(theme.id()));

        // Create the assembly theme display price only if there is no price stored
        if (!theme.rawPrice().isPresent()) {
            // The theme is applied to a copy, leaving the caller's configuration untouched, and
            // accessories are loaded for that copy.
            final Configuration themedConfiguration = configuration.copy();
            themedConfiguration.assemblyThemeInstance().reset(true);
            themedConfiguration.assemblyThemeInstance().loadFrom(theme);

            // Example: accessories priced 12.50 and 7.50 give a display price of 20.00; with no
            // accessories, or prices summing to zero, no display price is set.
            BigDecimal sum = BigDecimal.ZERO;
            for (final FurniturePart part : factory.getAccessories().loadAccessories(themedConfiguration, themedConfiguration)) {
                sum = sum.add(themedConfiguration.prices().parts().priceNoCoeff(part));
            }
            if (sum.compareTo(BigDecimal.ZERO) != 0) {
                theme.setDisplayPrice(sum);
            }
        }

        return theme;
    }

}
