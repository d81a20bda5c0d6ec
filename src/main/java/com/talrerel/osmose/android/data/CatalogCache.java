/*
 * Keeps one process-wide helper for the catalog cache schema in catalog_cache.db at version 91,
 * foreign keys off; initialize builds it once from the application context.
 */
package com.talrerel.osmose.android.data;

import android.content.Context;

import com.talrerel.osmose.core.storage.StorageProvider;

public final class CatalogCache extends DatabaseHelper {
    private CatalogCache(final Context context) {
        super(context, StorageProvider.Schema.CATALOG_CACHE, "catalog_cache.db", 91, false);
    }

    private static CatalogCache instance;

    public static void initialize(final Context context) {
        if (CatalogCache.instance == null) {
            CatalogCache.instance = new CatalogCache(context.getApplicationContext());
        }
    }
}
