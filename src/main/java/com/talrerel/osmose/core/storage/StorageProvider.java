package com.talrerel.osmose.core.storage;

import com.talrerel.osmose.core.c.d.DataSource;
import com.talrerel.osmose.core.c.d.QueryProvider;
import com.talrerel.osmose.core.c.d.ServiceHub;
import com.talrerel.osmose.core.cart.DatabaseManager;
import com.talrerel.osmose.core.cache2.CacheDatabase;

/**
 * Owns one CacheDatabase and one DatabaseManager, both created in the constructor.
 */
public final class StorageProvider implements DataSource {
    public static StorageProvider instance;

    public final StorageStatus status;
    public final CacheDatabase cache;
    public final DatabaseManager databaseManager;

    public StorageProvider(final StorageStatus status) {
        super();
        this.status = status;
        this.cache = new CacheDatabase();
        this.databaseManager = new DatabaseManager();
    }

    @Override
    public QueryProvider database() {
        // Returns the same cache object that Repositories reads, so both paths work on one
        // database.
        return this.cache;
    }

    @Override
    public ServiceHub cartStore() {
        return this.databaseManager;
    }
}
