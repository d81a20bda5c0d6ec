/*
 * Guava loading callable behind CatalogCache.getCatalogById; it queries one catalog id and builds
 * the catalog from the first row.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.util.concurrent.Callable;

final class CatalogLoader implements Callable {

    private final CatalogCache owner;
    private final long catalogId;

    private CatalogLoader(CatalogCache owner, long catalogId) {
        this.owner = owner;
        this.catalogId = catalogId;
    }

    public static Callable create(CatalogCache owner, long catalogId) {
        return new CatalogLoader(owner, catalogId);
    }

    @Override
    public final Object call() {
        final PropertyCache properties = this.owner.catalogQuery().buildSelect(
                Optional.of(this.catalogId),
                Optional.absent());
        Catalog catalog = null;
        try {
            // Calls loadCatalog rather than cacheCatalog because Cache.get stores the returned
            // value itself. Returning null when no row exists makes Guava throw
            // InvalidCacheLoadException.
            if (properties.refresh()) catalog = this.owner.loadCatalog(
                    properties, new Catalog.CatalogTempData()
            );
        } finally {
            properties.load();
        }
        return catalog;
    }
}
