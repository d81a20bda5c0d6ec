package com.talrerel.osmose.core.cart;

import com.talrerel.osmose.core.cache3.DataLayerFactory;

/**
 * Base for the table access objects. Each subclass creates and drops its own tables through the
 * shared database manager.
 */
public abstract class BaseDao {
    /** Database manager. */
    public final DatabaseManager database;

    /** Create the table for the {@link BaseDao}. */
    abstract void createTable();

    /** Drop the table for the {@link BaseDao}. */
    abstract void dropTable();

    @SuppressWarnings("WeakerAccess")
    BaseDao(DatabaseManager databaseManager, DataLayerFactory.DataLayerType callback) {
        this.database = databaseManager;
        this.schemaCallback = callback;
    }

    private final DataLayerFactory.DataLayerType schemaCallback;
}
