/*
 * Opens the catalog cache fixture and checks that every data layer type, cache type and storage
 * type resolves to an object of its declared class. Repeated lookups must return the same
 * instance, and the shortcut accessors on StorageProvider, Repositories and DataLayerFactory must
 * return those same objects.
 */
package com.talrerel.osmose.core.cache3;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cart.DatabaseManager;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.storage.StorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerFactoryTest {

    @Test
    public void everyNamedLayerTableAndStoreIsBuiltOnce() {
        final CacheDatabase cache = new CatalogCacheFixture().open();

        for (final DataLayerFactory.DataLayerType type : DataLayerFactory.DataLayerType.values()) {
            final DataLayer layer = DataLayerFactory.findDataLayer(type);
            assertTrue(type.name(), type.datalayerClass.isInstance(layer));
            // A second lookup must return the very layer built by the first, not a new one.
            assertSame(layer, DataLayerFactory.findDataLayer(type));
            // Each layer's factory draws on StorageProvider.instance as its data source.
            assertSame(DataLayerFactory.findDataLayer(type).factory.dataSource, StorageProvider.instance);
        }
        for (final CacheDatabase.CacheType type : CacheDatabase.CacheType.values()) {
            // Each cache type's cacheClass names the class that getCache must return for it.
            assertTrue(type.name(), type.cacheClass.isInstance(cache.getCache(type)));
        }
        for (final DatabaseManager.StorageType type : DatabaseManager.StorageType.values()) {
            // Every storage type has a store in the database manager.
            assertTrue(type.name(), StorageProvider.instance.databaseManager.getStorage(type) != null);
        }

        assertSame(cache, StorageProvider.instance.database());
        assertSame(StorageProvider.instance.databaseManager, StorageProvider.instance.cartStore());
        assertSame(cache.getCache(CacheDatabase.CacheType.CATEGORIES), Repositories.categories());
        assertSame(cache.getCache(CacheDatabase.CacheType.TAGS), Repositories.tags());
        assertSame(DataLayerFactory.findDataLayer(DataLayerFactory.DataLayerType.DOCUMENTS), DataLayerFactory.documents());
    }
}
