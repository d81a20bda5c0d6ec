package com.talrerel.osmose.core.storage;

/**
 * Keeps the Database handed over through setDatabase; database stays null until then.
 */
public abstract class ListenerRepository implements SchemaCallback {
    public Database database;

    @Override
    public final void setDatabase(final Database database) {
        this.database = database;
    }
}
