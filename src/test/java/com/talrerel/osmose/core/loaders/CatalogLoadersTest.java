/*
 * Checks that catalogue data written through the cache's synchronisation path comes back through
 * the DataLayerFactory loaders. Before each test the fixture opens a cache and the plain model
 * application is installed. fillCatalogue then syncs one row set per table, so every test sees the
 * same version, company, catalogue, category, two furnitures, three themes and one photo. The
 * tests query version flags, catalogue and furniture lookups, documents, and theme and accessory
 * configuration against those rows.
 */
package com.talrerel.osmose.core.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.sync.MapParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Flowable;

@RunWith(RobolectricTestRunner.class)
public class CatalogLoadersTest {

    private final CatalogCacheFixture fixture = new CatalogCacheFixture();
    private CacheDatabase cache;

    /** Runs the rows through the same synchronisation as a server refresh of the table. */
    private static void sync(final CacheDatabase cache, final CacheDatabase.CacheType table,
                             final Map<String, Object>... rows) {
        final List<MapParameters> parameters = Lists.newArrayList();
        for (final Map<String, Object> row : rows) {
            // Each row becomes one MapParameters entry, and the whole list goes to synchronize as
            // a single Flowable.
            parameters.add(new MapParameters(row, true));
        }
        // blockingAwait makes the sync finish before the caller writes the next table or a test
        // reads it.
        cache.synchronize(Flowable.fromIterable(parameters), Flowable.empty(), cache.getCache(table),
                false, false, false).blockingAwait();
    }

    private static Map<String, Object> row(final Object... keysAndValues) {
        final Map<String, Object> row = new HashMap<>();
        // Reads the arguments as alternating pairs: row("id", 5L, "name", "x") gives {id=5,
        // name=x}. Every even position must hold a String key, or the cast fails.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    @Before
    public void open() {
        // The cache returned here is the one fillCatalogue writes into and the loaders read from.
        cache = fixture.open();
        PlainModelApp.install();
        fillCatalogue(cache);
    }

    /**
     * A version, a company and its catalogue with one category, two furnitures (the first with a
     * dressing of two themes and an accessory link), themes and a photo of the first furniture.
     */
    public static void fillCatalogue(final CacheDatabase cache) {
        sync(cache, CacheDatabase.CacheType.VERSION, row("version", 4L, "display_cart", false,
                "projects", true, "multimeuble", true, "marker_url", "http://markers.example/m.pdf"));
        sync(cache, CacheDatabase.CacheType.COMPANIES, row("id", 5L, "display_price", true, "visualization_mode", "ar"));
        sync(cache, CacheDatabase.CacheType.CATALOGS, row("id", 7L, "name", "Living", "company_id", 5L,
                "furniture_description_tabs", Lists.newArrayList()));
        sync(cache, CacheDatabase.CacheType.CATEGORIES, row("id", 2L, "name", "Sofas", "catalog_id", 7L,
                "parent_id", -1L, "has_furnitures", true, "position", 1L));
        // Only Oslo has a dressing (3) and an accessory link, while Bergen has neither and no
        // price. The theme and accessory checks depend on this split. Both are placed in category
        // 2.
        sync(cache, CacheDatabase.CacheType.FURNITURES,
                row("id", 10L, "name", "Oslo", "reference", "OS-1", "price", 499.5, "ecotax", 4.5,
                        "position", 1L, "dressing_id", 3L, "categories", Lists.newArrayList(new BigDecimal(2)),
                        "accessory_links", Lists.newArrayList(
                                row("id", 90L, "furniture_id", 10L, "accessory_id", 50L, "is_default", true))),
                row("id", 11L, "name", "Bergen", "reference", "BE-1", "position", 2L,
                        "categories", Lists.newArrayList(new BigDecimal(2))));
        // Dressing 3 gets two themes, one of them default with no price. Dressing 4 gets a single
        // priced theme, and no theme uses dressing 5.
        sync(cache, CacheDatabase.CacheType.THEMES,
                row("id", 30L, "name", "Oak", "dressing_id", 3L, "is_default", true, "position", 1L),
                row("id", 31L, "name", "Walnut", "dressing_id", 3L, "price", 20.0, "position", 2L),
                row("id", 32L, "name", "Linen", "dressing_id", 4L, "price", 15.0, "position", 1L));
        // The only document is a photo of furniture 10, so furniture 11 has none.
        sync(cache, CacheDatabase.CacheType.DOCUMENTS, row("id", 70L, "type", "photo", "fileable_type", "furniture",
                "fileable_id", 10L, "file_url", "http://files.example/oslo.jpg", "file_size", 1200L,
                "position", 1L));
    }

    @Test
    public void versionFlagsAreReadOnceFromTheSyncedRow() {
        final VersionLoader version = DataLayerFactory.version();
        // Each flag mirrors the synced version row: display_cart false, projects true, multimeuble
        // true, plus the marker URL.
        assertFalse(version.loadVersion().displayCart);
        assertTrue(version.loadVersion().displayProjects);
        assertTrue(version.loadVersion().enableMultimeuble);
        assertEquals("http://markers.example/m.pdf", version.loadVersion().markerUrl);
        assertFalse(version.isCartDisplayed());

        // Projects show while the storage settings do not hide them.
        assertTrue(version.areProjectsDisplayed());
        // Setting hideProjects on the fixture status overrides the version's projects flag, so the
        // same loader now reports false.
        fixture.status.hideProjects = true;
        assertFalse(version.areProjectsDisplayed());
    }

    @Test
    public void catalogueAndFurnitureComeBackThroughTheLoaders() {
        final Catalog catalog = DataLayerFactory.catalogs().getCatalog(false);
        assertEquals(7L, catalog.getId());
        assertEquals("Living", catalog.getName());
        // The catalogue is cached: the same instance comes back by id.
        assertTrue(catalog == DataLayerFactory.catalogs().getCatalogById(7L));

        final Furniture oslo = DataLayerFactory.furnitures().furnitureById(10L);
        assertEquals("Oslo", oslo.name());
        assertEquals("OS-1", oslo.reference());
        assertEquals(7L, oslo.catalog().getId());
        // Id 12 was never synced, so the lookup yields null rather than throwing.
        assertNull(DataLayerFactory.furnitures().furnitureById(12L));

        final List<Furniture> displayable =
                DataLayerFactory.furnitures().furnituresByIds(Lists.newArrayList(10L, 11L)).toList().blockingGet();
        assertEquals(2, displayable.size());
    }

    @Test
    public void documentsAreFoundByTypeAndAttachedAsPhotos() {
        final DocumentLoader documents = DataLayerFactory.documents();
        final List<Document> photos = documents.loadDocuments(Collections.singleton(FileType.PHOTO),
                Collections.singleton(10L), FileableType.FILEABLE_TYPE_FURNITURE);
        assertEquals(1, photos.size());
        assertEquals("http://files.example/oslo.jpg", photos.get(0).url().get());
        // The single photo satisfies REQUIRED_WITH_PHOTOS, while REQUIRED reports false against
        // the same data. The second argument is false in both calls.
        assertTrue(documents.hasDocuments(PhotoRequirement.REQUIRED_WITH_PHOTOS, false));
        assertFalse(documents.hasDocuments(PhotoRequirement.REQUIRED, false));

        final Furniture oslo = DataLayerFactory.furnitures().furnitureById(10L);
        // attachDocuments fills the freshly loaded furniture's photo list from the cached
        // documents.
        documents.attachDocuments(oslo);
        assertEquals(1, oslo.photos().size());
    }

    @Test
    public void themesAndAccessoryLinksDecideHowFurnituresAreConfigured() {
        final ThemeLoader themes = DataLayerFactory.dressingThemes();
        // Two themes on dressing 3 give MULTIPLE_THEME. The one priced theme on dressing 4 gives
        // ONE_THEME_WITH_PRICE. Dressing 5, which has no themes, gives ZERO_OR_ONE_THEME.
        assertEquals(ShadeConfig.MULTIPLE_THEME, themes.shadeConfig(3L));
        assertEquals(ShadeConfig.ONE_THEME_WITH_PRICE, themes.shadeConfig(4L));
        assertEquals(ShadeConfig.ZERO_OR_ONE_THEME, themes.shadeConfig(5L));

        // Only furniture 10 was synced with an accessory link, so exists is true for 10 and false
        // for 11.
        assertTrue(DataLayerFactory.accessories().exists(10L));
        assertFalse(DataLayerFactory.accessories().exists(11L));
    }
}
