/*
 * Tests how the document table finds changed documents across two synchronizations, using a
 * Robolectric-backed cache opened from CatalogCacheFixture. The first sync stores two documents,
 * and both are then marked downloaded. The second sync re-sends one unchanged, one with a later
 * updated_at and a new size, and one new document. The queries must then offer only the last two,
 * sum their pending sizes, and leave out an ignored one when ignored files are hidden.
 */
package com.talrerel.osmose.core.database.tables;

import static com.talrerel.osmose.android.data.CatalogCacheFixture.count;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.core.c.d.search.ProjectSearchFilters;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.sync.MapParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Flowable;

@RunWith(RobolectricTestRunner.class)
public class DocumentTableTest {

    private final CatalogCacheFixture fixture = new CatalogCacheFixture();

    /**
     * Builds one server row as MapParameters. Only id, updated_at and file_size vary; type is
     * always photo and the owner is always furniture 40, so rows differ exactly where change
     * detection looks.
     */
    private static MapParameters document(final long id, final long updatedAt, final long size) {
        final Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("type", "photo");
        map.put("fileable_type", "furniture");
        map.put("fileable_id", 40L);
        map.put("file_url", "http://files.example/" + id + ".jpg");
        map.put("file_size", size);
        map.put("updated_at", updatedAt);
        return new MapParameters(map, true);
    }

    /**
     * Drains a cursor into a list by reading column 0 while refresh() reports another row. load()
     * runs in finally so the cursor is handled even when reading throws.
     */
    private static List<Long> longs(final PropertyCache cursor) {
        final List<Long> values = Lists.newArrayList();
        try {
            while (cursor.refresh()) {
                values.add(cursor.getLong(0));
            }
        } finally {
            cursor.load();
        }
        return values;
    }

    @Test
    public void changedFilesAreFoundAgainstThePreviousSyncAndPendingSizesSummed() {
        fixture.status.useCachedJson = true;
        final CacheDatabase cache = fixture.open();
        final Database db = cache.database;
        final DocumentTable documents = (DocumentTable) cache.getCache(CacheDatabase.CacheType.DOCUMENTS);
        final ProjectSearchFilters queries = StorageProvider.instance.database().projectSearchFilters();

        // Both synchronize calls block until done, so the markDownloaded calls below act on stored
        // rows. The trailing boolean is false here and true in the second call.
        cache.synchronize(Flowable.just(document(1, 100, 10), document(2, 100, 20)),
                Flowable.<Date>empty(), documents, false, false, false).blockingAwait();
        queries.markDownloaded(1);
        queries.markDownloaded(2);

        // Next sync: 1 is unchanged, 2 was modified on the server and 3 is new.
        documents.refresh(false, true);
        cache.synchronize(Flowable.just(document(1, 100, 10), document(2, 200, 25), document(3, 100, 30)),
                Flowable.<Date>empty(), documents, false, false, true).blockingAwait();

        // Documents 2 then 3, in that order. Document 1 is left out: it was marked downloaded and
        // its updated_at stayed 100.
        assertEquals(Lists.newArrayList(2L, 3L), longs(queries.getDownloadableIds(Collections.<String>emptyList(), true)));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM documents_temp"));
        final PropertyCache sizes = queries.getPendingSizes(Lists.newArrayList("photo"));
        // One summed value for photos: 25 from the modified document 2 plus 30 from the new
        // document 3 gives 55, while document 1's 10 is not pending.
        assertEquals(Lists.newArrayList(55L), longs(sizes));

        // An ignored file is no longer offered once ignored files are hidden.
        queries.markIgnored(3);
        assertEquals(Lists.newArrayList(2L), longs(queries.getDownloadableIds(Collections.<String>emptyList(), true)));
        // With the flag false, the ignored document 3 is still listed.
        assertEquals(Lists.newArrayList(2L, 3L), longs(queries.getDownloadableIds(Collections.<String>emptyList(), false)));
    }
}
