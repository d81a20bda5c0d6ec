/*
 * Keeps one process-wide helper for the local database schema in local_database.db at version 34,
 * foreign keys on; initialize builds it once from the application context.
 */
package com.talrerel.osmose.android.data;

import android.content.Context;

import com.talrerel.osmose.core.storage.StorageProvider;

public final class LocalDatabase extends DatabaseHelper {
    private LocalDatabase(final Context context) {
        super(context, StorageProvider.Schema.LOCAL_DATABASE, "local_database.db", 34, true);
    }

    private static LocalDatabase instance;

    static void initialize(final Context context) {
        if (LocalDatabase.instance == null) {
            LocalDatabase.instance = new LocalDatabase(context.getApplicationContext());
        }
    }
}
