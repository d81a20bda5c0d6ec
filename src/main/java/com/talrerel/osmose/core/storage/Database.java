package com.talrerel.osmose.core.storage;

import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;

import java.util.List;

/**
 * A local SQL database: statements, typed queries, inserts, updates, deletes and transactions.
 */
public interface Database {
    void execute(String sql);

    /**
     * Runs the query; the returned reader reads its columns with the given types, in order.
     */
    CursorReader query(String sql, CursorReader.DataType... mapping);

    List<Long> insertAll(List<TableRows> tableRowsList);

    long insert(String table, TypedValues typedValues);

    int update(List<TableRows> tableRowsList, String whereClause);

    int delete(String table, String whereClause);

    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();
}
