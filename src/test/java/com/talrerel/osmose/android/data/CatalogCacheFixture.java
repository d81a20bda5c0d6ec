/*
 * Rebuilds the static state the core reads before a test opens catalog_cache.db: it clears three
 * singleton fields and installs a new model, storage provider, repositories and data layer
 * factory. open runs prepare, then CatalogCache.initialize, and returns the cache database the
 * storage provider holds afterwards. openVersion instead builds a DatabaseHelper at a chosen
 * schema version. count reads a single number from a query.
 */
package com.talrerel.osmose.android.data;

import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.files.BaseFileApp;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.storage.StorageStatus;
import com.talrerel.osmose.core.sync.CursorReader;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Opens catalog_cache.db the way the application does (storage provider, repositories, data layer
 * factory, then CatalogCache), on a fresh file for each test.
 */
public final class CatalogCacheFixture {

    /** Storage settings with plain fields. */
    public static final class Status implements StorageStatus {
        public boolean ready;
        public boolean hideEmptyCategories;
        public boolean hideProjects;
        /**
         * Starts at 30, the value getDaysBeforeOutdatedCache reports until a test sets another;
         * the boolean fields start false.
         */
        public long daysBeforeOutdatedCache = 30;
        public boolean useCachedJson;

        @Override public boolean isReady() { return ready; }
        @Override public boolean isHideEmptyCategories() { return hideEmptyCategories; }
        @Override public boolean isHideProjects() { return hideProjects; }
        @Override public long getDaysBeforeOutdatedCache() { return daysBeforeOutdatedCache; }
        @Override public boolean isUseCachedJson() { return useCachedJson; }
    }

    /**
     * Tests set its fields before calling prepare or open; prepare passes this object to the new
     * StorageProvider.
     */
    public final Status status = new Status();

    /** Sets up the storage singletons and opens catalog_cache.db through CatalogCache. */
    public CacheDatabase open() {
        // The returned database is the one the storage provider holds after initialize, not one
        // the fixture builds itself.
        prepare();
        CatalogCache.initialize(RuntimeEnvironment.getApplication());
        return StorageProvider.instance.cacheDatabase;
    }

    /** Sets up the storage singletons without opening any database. */
    public void prepare() {
        // Static fields outlive a test within one JVM, so these three are set back to null by
        // reflection before anything is rebuilt.
        reset(CatalogCache.class, "instance");
        reset(LocalDatabase.class, "instance");
        reset(DataLayerFactory.class, "instance");
        final File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The files layer stays inside the app's files directory: each external directory type
        // becomes a subfolder named after the type in lower case. Every download throws an
        // IOException naming the URL, so nothing reaches the network through it.
        Model.initialize(new PlainModelApp(), new BaseFileApp(files) {
            @Override
            public void clearFileCache() {
                FileCache.clearCache();
            }

            @Override
            public String externalDirectoryFor(final ExternalDirectoryType directory) {
                return new File(files, directory.name().toLowerCase()).getAbsolutePath();
            }

            @Override
            public void download(final String urlString, final String newPath) throws IOException {
                throw new IOException("No network in tests: " + urlString);
            }
        }, new PlainModelApp.PlainController());
        // DataLayerFactory.init is given the provider built here, so this line must come first.
        StorageProvider.instance = new StorageProvider(status);
        Repositories.instance = new Repositories();
        DataLayerFactory.init(StorageProvider.instance);
    }

    /** Opens catalog_cache.db with another schema version, as an older installation would. */
    public DatabaseHelper openVersion(final int version) {
        // it replaces the current one that the app makes at its start when this test is the first in its JVM
        RuntimeEnvironment.getApplication().deleteDatabase("catalog_cache.db");
        // The helper uses the version the caller passes rather than the current one, on a file
        // just deleted.
        return new DatabaseHelper(RuntimeEnvironment.getApplication(), StorageProvider.Schema.CATALOG_CACHE,
                "catalog_cache.db", version, false);
    }

    /**
     * Returns the long in the first column of the first row, or -1 when the query gives no row.
     * For example, a COUNT(*) query gives the row count.
     */
    public static long count(final Database database, final String sql) {
        final CursorReader reader = database.query(sql, CursorReader.DataType.LONG);
        try {
            return reader.refresh() ? reader.getLong(0) : -1;
        } finally {
            // load is in finally, so it runs whether refresh returns true, returns false or
            // throws.
            reader.load();
        }
    }

    /**
     * Sets a static field, even a private one, to null; a null target only works for a static
     * field. A wrong name surfaces as IllegalStateException instead of a checked exception.
     */
    private static void reset(final Class<?> type, final String name) {
        try {
            final Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
