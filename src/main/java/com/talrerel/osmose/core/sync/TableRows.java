package com.talrerel.osmose.core.sync;

import java.util.List;

/**
 * A container with the table name and rows to be inserted.
 */
public final class TableRows {

    public final String name;
    public final List<TypedValues> rows;

    /**
     * The rows list is kept as given, so later changes by the caller show here.
     */
    public TableRows(final String name, final List<TypedValues> rows) {
        this.name = name;
        this.rows = rows;
    }
}
