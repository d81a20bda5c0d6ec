package com.talrerel.osmose.core.storage;

/**
 * Keeps the Database handed over through setListener; database stays null until then.
 */
public abstract class ListenerRepository implements SchemaCallback {
    public Database database;

    @Override
    public final void setListener(final Database database) {
        this.database = database;
    }
}
