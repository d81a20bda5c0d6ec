/*
 * Exercises CacheDatabase synchronization on a freshly opened fixture database: server rows arrive
 * as a Flowable of MapParameters together with a Flowable of refresh dates and are written to one
 * cache source. The first test then removes a furniture through deleteRemovedRows, which also
 * deletes the link rows that point to it and emits one count per link table, and it deletes
 * comments by id. The second test shows that a batch with a failing row leaves nothing behind and
 * that the Completable yields the error.
 */
package com.talrerel.osmose.core.cache2;

import static com.talrerel.osmose.android.data.CatalogCacheFixture.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.core.database.tables.CommentsTable;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.model.objects.server.Removable;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TypedValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseSyncTest {

    private final CatalogCacheFixture fixture = new CatalogCacheFixture();
    private CacheDatabase cache;
    private Database db;

    @Before
    public void open() {
        cache = fixture.open();
        db = cache.database;
    }

    /**
     * Builds a server comment as a map; its id key ends up in the _id column queried later.
     */
    private static MapParameters comment(final long id, final long furnitureId, final String text) {
        final Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("furniture_id", furnitureId);
        map.put("author", "Ann");
        map.put("rating", 4);
        map.put("text", text);
        return new MapParameters(map, true);
    }

    /**
     * Inserts a bare link row holding only a furniture_id, which is what deletion by furniture
     * looks for.
     */
    private void link(final String table, final long furnitureId) {
        final TypedValues values = new TypedValues();
        values.putLong("furniture_id", furnitureId);
        db.insert(table, values);
    }

    @Test
    public void serverRowsAreInsertedWithRefreshDateAndRemovedRowsDeletedWithLinks() {
        final CacheSource comments = cache.getCache(CacheDatabase.CacheType.COMMENTS);
        cache.synchronize(
                Flowable.just(comment(1, 10, "Nice"), comment(2, 10, "Solid")),
                Flowable.just(new Date(1500L)),
                comments, false, false, false).blockingAwait();
        // Both rows of the batch are stored, and the date of 1500 from the second Flowable becomes
        // the comments refresh timestamp.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM comments"));
        assertEquals(1500L, cache.getLastRefreshTimestamp(Optional.of("comments")));

        // The server reports furniture 10 removed: its rows and the rows linked to it go.
        link("category_links", 10);
        link("category_links", 11);
        link("accessory_relationships", 10);
        final CacheSource furnitures = cache.getCache(CacheDatabase.CacheType.FURNITURES);
        final Removable removable = new Removable(Lists.newArrayList(10L));
        // deleteRemovedRows writes to a FlowableEmitter, so it is wrapped in Flowable.create and
        // its counts are collected with toList.
        final List<Long> linked = Flowable.<Long>create(
                emitter -> CacheDatabase.deleteRemovedRows(cache, removable, furnitures, emitter),
                BackpressureStrategy.BUFFER).toList().blockingGet();
        // One count per link table: one category_links row and one accessory_relationships row
        // pointed at furniture 10.
        assertEquals(Lists.newArrayList(1L, 1L), linked);
        // The row for furniture 11 is left in place.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM category_links"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM accessory_relationships"));

        // Ids 1 and 3 are requested but only 1 exists; the emitted counts are summed from 0 to
        // give 1.
        final long deleted = cache.deleteByIds("comments", Lists.newArrayList(1L, 3L))
                .reduce(0L, Long::sum).blockingGet();
        assertEquals(1L, deleted);
        assertEquals(1, count(db, "SELECT COUNT(*) FROM comments WHERE _id=2"));
    }

    @Test
    public void aFailedRowDiscardsItsWholeBatch() {
        final CacheSource comments = cache.getCache(CacheDatabase.CacheType.COMMENTS);
        // The same id twice breaks the primary key: nothing of the batch is kept.
        final Throwable error = cache.synchronize(
                Flowable.just(comment(5, 10, "a"), comment(5, 10, "b")),
                Flowable.<Date>empty(),
                comments, false, false, false).blockingGet();
        // blockingGet on a Completable returns the error instead of throwing it.
        assertTrue(error != null);
        // The first row, valid on its own, is discarded together with the duplicate.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM comments"));
    }
}
