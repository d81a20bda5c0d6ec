/*
 * Tests reads of catalogue data written in two ways: through cache.synchronize from server-like
 * maps, or by raw inserts into the cache tables. openLivingCatalog opens the cache fixture, keeps
 * its database for the row helper, inserts company 5 and synchronises catalogue 7 into it. The
 * tests then read back through the furniture query facade, the category and tag repositories, and
 * the comments table. They also check that tags are matched by taggable type as well as by id.
 */
package com.talrerel.osmose.core.database.tables;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TypedValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

@RunWith(RobolectricTestRunner.class)
public class CatalogReadsTest {

    /**
     * Set only by openLivingCatalog, so row must not be called before it.
     */
    private Database db;

    /**
     * Same pairing rule as elsewhere: Long and Boolean values get typed puts, and anything else is
     * cast to String.
     */
    private void row(final String table, final Object... columns) {
        final TypedValues values = new TypedValues();
        for (int i = 0; i < columns.length; i += 2) {
            final Object value = columns[i + 1];
            if (value instanceof Long) {
                values.putLong((String) columns[i], (Long) value);
            } else if (value instanceof Boolean) {
                values.putBoolean((String) columns[i], (Boolean) value);
            } else {
                values.putString((String) columns[i], (String) value);
            }
        }
        db.insert(table, values);
    }

    /**
     * Turns alternating keys and values into the map shape that synchronize reads as server
     * records. The second MapParameters argument is always true here.
     */
    private static MapParameters server(final Object... entries) {
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return new MapParameters(map, true);
    }

    /** Opens the cache with catalogue 7 ("Living") of company 5 in it. */
    private CacheDatabase openLivingCatalog() {
        final CacheDatabase cache = new CatalogCacheFixture().open();
        db = cache.database;
        // Company 5 is inserted first so that the catalogue synchronised next refers to an
        // existing company row.
        row("companies", "_id", 5L, "display_price", true);
        // One catalogue record, no dates and all three flags false. blockingAwait waits for the
        // write to finish, so the catalogue is in place before any test reads it.
        cache.synchronize(Flowable.just(server("id", 7L, "name", "Living", "company_id", 5L, "currency", "EUR")),
                Flowable.<Date>empty(), cache.getCache(CacheDatabase.CacheType.CATALOGS), false, false, false).blockingAwait();
        return cache;
    }

    @Test
    public void catalogueRowsComeBackThroughTheTablesAndTheQueryFacade() {
        final CacheDatabase cache = openLivingCatalog();
        // Category 1 has parent -1 and is top level. Category 2 is its child.
        cache.synchronize(Flowable.just(
                server("id", 1L, "name", "Sofas", "catalog_id", 7L, "parent_id", -1L, "has_furnitures", true),
                server("id", 2L, "name", "Corner sofas", "catalog_id", 7L, "parent_id", 1L, "has_furnitures", true)),
                Flowable.<Date>empty(), cache.getCache(CacheDatabase.CacheType.CATEGORIES), false, false, false).blockingAwait();
        row("furnitures", "_id", 10L, "name", "Oslo", "reference", "OS-1");
        row("furnitures", "_id", 11L, "name", "Bergen", "reference", "BE-1");
        // Oslo is linked to category 2 and Bergen only to category 1.
        row("category_links", "category_id", 2L, "furniture_id", 10L);
        row("category_links", "category_id", 1L, "furniture_id", 11L);
        row("comments", "_id", 3L, "furniture_id", 10L, "author", "Ann", "rating", 5L, "text", "Comfy");
        row("tags", "_id", 8L, "name", "Leather", "catalog_id", 7L, "position", 1L);
        row("tag_links", "tag_id", 8L, "taggable_id", 10L, "taggable_type", "shade");

        // Furnitures of one category, through the query facade.
        final PropertyCache furnitures = StorageProvider.instance.database().furnitureSearches().searchFurnitures(
                Optional.<List<Long>>absent(), Optional.<List<String>>absent(),
                Optional.<Iterable<Long>>of(Lists.newArrayList(2L)), Optional.<Long>absent(),
                Optional.absent(), Optional.absent(), 0, SortingOrder.NAME_ASC);
        try {
            // Each refresh moves to the next row and returns true while one exists. Column 0 holds
            // the id and column 2 the name. The second refresh returns false because Oslo is the
            // only match.
            assertEquals(true, furnitures.refresh());
            assertEquals(10L, furnitures.getLong(0));
            assertEquals("Oslo", furnitures.getString(2));
            assertEquals(false, furnitures.refresh());
        } finally {
            // load() sits in finally, so it runs whether or not the assertions pass.
            furnitures.load();
        }

        // A category, its catalogue and its parent.
        final Category corner = Repositories.categories().findById(2L);
        assertEquals("Corner sofas", corner.getName());
        assertEquals(7L, corner.catalog().getId());
        // The category is found through the category_links row that ties furniture 10 to category
        // 2.
        assertEquals(2L, Repositories.categories().findByFurnitureId(10L).id());

        // Comments and tags of a furniture.
        final CommentsTable comments = (CommentsTable) cache.getCache(CacheDatabase.CacheType.COMMENTS);
        // queryComments pushes furniture 10's comments into the emitter. BUFFER keeps every one
        // until toList collects them.
        final List<Comment> read = Flowable.<Comment>create(
                emitter -> CommentsTable.queryComments(comments, 10L, emitter), BackpressureStrategy.BUFFER)
                .toList().blockingGet();
        assertEquals(1, read.size());
        assertEquals("Comfy", read.get(0).text());
        // Tag 8 is linked to taggable 10 with type "shade", and it is the only tag expected.
        final List<ServerTag> tags = Repositories.tags().findTagsForTaggable(10L);
        assertEquals(1, tags.size());
    }

    @Test
    public void streamingWithoutParentEmitsEachTopLevelCategoryOnce() {
        final CacheDatabase cache = openLivingCatalog();
        cache.synchronize(Flowable.just(
                server("id", 1L, "name", "Sofas", "catalog_id", 7L, "parent_id", -1L, "has_furnitures", true)),
                Flowable.<Date>empty(), cache.getCache(CacheDatabase.CacheType.CATEGORIES), false, false, false).blockingAwait();
        row("category_links", "category_id", 1L, "furniture_id", 11L);

        // No parent asks for top-level categories of catalogue 7. Category 1 must appear once,
        // even though it is linked to a furniture.
        final List<Category> top = Repositories.categories().streamCategories(
                Optional.<Category>absent(), DataLayerFactory.catalogs().getCatalogById(7L)).toList().blockingGet();
        assertEquals(1, top.size());
    }

    @Test
    public void tagsOfAShadeLeaveOutLinksOfAnotherTypeWithTheSameId() {
        openLivingCatalog();
        row("tags", "_id", 8L, "name", "Leather", "catalog_id", 7L, "position", 1L);
        row("tags", "_id", 9L, "name", "Oak", "catalog_id", 7L, "position", 2L);
        row("tag_links", "tag_id", 8L, "taggable_id", 10L, "taggable_type", "shade");
        // Tag 9 shares taggable id 10 but has type "project", so the lookup is expected to return
        // tag 8 alone.
        row("tag_links", "tag_id", 9L, "taggable_id", 10L, "taggable_type", "project");

        final List<ServerTag> tags = Repositories.tags().findTagsForTaggable(10L);
        assertEquals(1, tags.size());
        assertEquals(8L, tags.get(0).id());
    }
}
