package com.talrerel.osmose.core.storage;

/**
 * Lifecycle of a database schema: the database is handed over first, then the schema is created or
 * upgraded by the database that opens it.
 */
public interface SchemaCallback {
    void setDatabase(Database database);

    void create();

    /**
     * Returns true when the schema must be created again from scratch.
     */
    boolean upgrade(int oldVersion, int newVersion);
}
