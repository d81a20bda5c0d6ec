package com.talrerel.osmose.core.sync;

import com.talrerel.osmose.core.storage.Database;

/**
 * A utility for handling tables: drops the table, or else deletes its rows.
 */
public final class TableUtils {

    /**
     * When ifExist is true the table is dropped if present. Otherwise the table is kept and all of
     * its rows are deleted.
     */
    public static void dropTable(Database database, String tableName, boolean ifExist) {
        if(ifExist) {
            database.execute("DROP TABLE IF EXISTS " + tableName);
        } else {
            database.delete(tableName, (String) null);
        }
    }
}
