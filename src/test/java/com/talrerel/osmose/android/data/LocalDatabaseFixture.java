package com.talrerel.osmose.android.data;

import com.talrerel.osmose.core.cart.DatabaseManager;
import com.talrerel.osmose.core.storage.StorageProvider;

import org.robolectric.RuntimeEnvironment;

/**
 * Opens local_database.db the way the application does, after the catalogue cache of
 * {@link CatalogCacheFixture}, on fresh files for each test.
 */
public final class LocalDatabaseFixture {

    public final CatalogCacheFixture catalog = new CatalogCacheFixture();

    /** Opens both databases, as the application's storage start does. */
    public DatabaseManager open() {
        catalog.open();
        LocalDatabase.initialize(RuntimeEnvironment.getApplication());
        return StorageProvider.instance.databaseManager;
    }

    /**
     * Opens local_database.db with another schema version, as an older installation would; run
     * between {@link CatalogCacheFixture#prepare()} and {@link #open()}.
     */
    public DatabaseHelper openVersion(final int version) {
        // it replaces the current one that the app makes at its start when this test is the first in its JVM
        RuntimeEnvironment.getApplication().deleteDatabase("local_database.db");
        return new DatabaseHelper(RuntimeEnvironment.getApplication(), StorageProvider.Schema.LOCAL_DATABASE,
                "local_database.db", version, true);
    }
}
