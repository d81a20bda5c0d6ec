/*
 * Checks the life of the catalog cache database: an installation at version 90 that holds data
 * comes back empty once the cache opens it, and refreshAsync with one cache type or with none
 * clears rows and refresh dates. The comment and refreshDate helpers write raw rows through the
 * Database interface, so each step can be checked with plain COUNT queries. The fixture prepares,
 * opens and counts.
 */
package com.talrerel.osmose.core.cache2;

import static com.talrerel.osmose.android.data.CatalogCacheFixture.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.android.data.DatabaseHelper;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.sync.TypedValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseSchemaTest {

    private final CatalogCacheFixture fixture = new CatalogCacheFixture();

    /**
     * Inserts one comments row keyed by _id; the ids used on one database (1, 2, then 4) are
     * distinct, so each insert adds a row.
     */
    private static void comment(final Database db, final long id) {
        final TypedValues values = new TypedValues();
        values.putLong("_id", id);
        values.putLong("furniture_id", 3L);
        values.putString("author", "Ann");
        db.insert("comments", values);
    }

    /**
     * Stores a refresh date for a table name; getLastRefreshTimestamp reads these rows back.
     */
    private static void refreshDate(final Database db, final String table, final long timestamp) {
        final TypedValues values = new TypedValues();
        values.putString("table_name", table);
        values.putLong("timestamp", timestamp);
        db.insert("refresh_dates", values);
    }

    @Test
    public void cacheIsCreatedRebuiltWhenOlderAndReset() {
        // An installation at version 90 has every table, with data in them.
        fixture.prepare();
        final DatabaseHelper old = fixture.openVersion(90);
        comment(old, 1L);
        refreshDate(old, "comments", 100L);
        assertEquals(1, count(old, "SELECT COUNT(*) FROM comments"));
        // The older helper is closed before the cache is opened.
        old.close();

        // CatalogCache opens version 91: the older cache is rebuilt empty.
        final CacheDatabase cache = fixture.open();
        // The raw Database behind the cache, reached through StorageProvider.
        final Database db = StorageProvider.instance.cacheDatabase.database;
        assertEquals(0, count(db, "SELECT COUNT(*) FROM comments"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM refresh_dates"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM furnitures"));

        // Resetting one table clears its rows and its refresh dates only.
        comment(db, 1L);
        comment(db, 2L);
        refreshDate(db, "comments", 100L);
        refreshDate(db, "categories", 200L);
        final AtomicReference<Throwable> error = new AtomicReference<>();
        // Failures arrive through the consumer, so a null afterwards means the reset succeeded;
        // the checks that follow read the result straight away.
        cache.refreshAsync(Optional.of(CacheDatabase.CacheType.COMMENTS), error::set);
        assertNull(error.get());
        assertEquals(0, count(db, "SELECT COUNT(*) FROM comments"));
        // Once the comments date is gone, the only date left is the categories date of 200, and
        // the all-tables query returns it.
        assertEquals(200L, cache.getLastRefreshTimestamp(Optional.absent()));
        // A table with no refresh date reads as 0.
        assertEquals(0L, cache.getLastRefreshTimestamp(Optional.of("comments")));

        // Resetting all tables clears every table and every refresh date.
        comment(db, 4L);
        // Optional.absent() resets every cache type at once.
        cache.refreshAsync(Optional.absent(), error::set);
        assertNull(error.get());
        assertEquals(0, count(db, "SELECT COUNT(*) FROM comments"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM refresh_dates"));
    }
}
