/*
 * Loads catalogs through the category searches and keeps them in a Guava cache of up to 50 entries
 * keyed by catalog id. It also remembers the ids of the default and search catalogs. Every query
 * path passes rows through loadCatalog, which reuses a cached instance when the id is already
 * present. Otherwise it builds the catalog with its product sheet fields, documents and symbols
 * font. Ids not yet cached reach CatalogLoader through Cache.get, the static emit methods push
 * results to RxJava emitters, and load() clears the cache and both remembered ids together.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.CategorySearches;
import com.talrerel.osmose.core.exception2.WrappedModelException;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.catalog.MeasurementSystem;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.CatalogSearchConfiguration;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.ProductSheetField;

import io.reactivex.FlowableEmitter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CatalogCache extends DataLayer {

    private final Cache<Long, Catalog> catalogs = CacheBuilder.newBuilder().maximumSize(50L).build();
    /**
     * Set by getCatalog once it finds a usable catalog; stays absent while none is found.
     */
    private Optional<Long> searchCatalogId = Optional.absent();
    private Optional<Long> defaultCatalogId = Optional.absent();

    public CatalogCache(DataLayerFactory dataLayerFactory) {
        super(dataLayerFactory);
    }

    @Override
    public final void load() {
        super.load();
        // Resetting both ids with the cache keeps getCatalog from resolving catalogs chosen from
        // earlier data.
        this.catalogs.invalidateAll();
        this.defaultCatalogId = Optional.absent();
        this.searchCatalogId = Optional.absent();
    }

    /**
     * Package-private so CatalogLoader can query with the same searches.
     */
    final CategorySearches catalogQuery() {
        return factory.dataSource.database().categorySearches();
    }

    public final boolean isSearchEnabled(Optional<Catalog> catalog) {
        if (catalog.isPresent())
            return catalog.get().searchConfiguration().isSearchEnabled();
        // Without a catalog, search counts as enabled when at least one catalog has it enabled;
        // this queries, and caches, every catalog.
        final List<Catalog> catalogs = listCatalogs(true);
        return !catalogs.isEmpty();
    }

    /**
     * Emits every listed catalog until the emitter is disposed, then completes.
     */
    public static void emitCatalogs(CatalogCache cache, boolean searchOnly, FlowableEmitter emitter) {
        try {
            // The whole list is queried before the first emission, so a cancel only stops later
            // onNext calls.
            for (Catalog catalog : cache.listCatalogs(searchOnly)) {
                if (emitter.isCancelled()) {
                    break;
                }
                emitter.onNext(catalog);
            }
            // A cancelled subscriber receives neither further items nor onComplete.
            if (!emitter.isCancelled()) {
                emitter.onComplete();
            }
        } catch (Exception exception) {
            // Query or conversion failures are reported through the emitter rather than thrown to
            // the caller.
            emitter.onError(exception);
        }
    }

    /**
     * @param searchCatalog whether to return the search catalog or the default one.
     * @return A catalog for a given usage.
     */
    public final Catalog getCatalog(boolean searchCatalog) {
        Catalog catalog = null;
        // A remembered id goes through getCatalogById, which reloads the catalog if the bounded
        // cache evicted it.
        if (searchCatalog && this.searchCatalogId.isPresent()) {
            // In a search context, always get the catalog instance from the cache
            catalog = getCatalogById(this.searchCatalogId.get());
        } else if (!searchCatalog && this.defaultCatalogId.isPresent()) {
            // In any other context, always get the catalog instance from the cache
            catalog = getCatalogById(this.defaultCatalogId.get());
        } else {
            // With no remembered id, the first row of the unfiltered query is taken. Example: rows
            // for catalogs 7 and 9 make getCatalog(false) return 7 and remember it.
            // getCatalog(true) returns null, because a second row exists.
            final PropertyCache properties = this.catalogQuery().buildSelect(
                    Optional.absent(),
                    Optional.absent()
            );
            try {
                if (properties.refresh()) {
                    catalog = cacheCatalog(properties, new Catalog.CatalogTempData());
                    // A search catalog is only chosen when there is a single catalog.
                    if (searchCatalog && properties.refresh()) {
                        // The first catalog is still cached by cacheCatalog; only the return value
                        // is dropped, so later search calls query again.
                        catalog = null;
                    }
                }
            } finally {
                properties.load();
            }
            // Nothing is remembered when no catalog qualifies, whether the query was empty or
            // returned several rows in a search context.
            if (catalog != null) {
                if (searchCatalog)
                    this.searchCatalogId = Optional.of(catalog.getId());
                else
                    this.defaultCatalogId = Optional.of(catalog.getId());
            }
        }
        return catalog;
    }

    /**
     * Retrieve a catalog by identifier.
     * Use the cache if the catalog was already instantiated.
     * Instantiate the catalog, cache and return it if not already cached.
     * @param catalogId catalog to retrieve identifier.
     * @return catalog to retrieve.
     */
    public final Catalog getCatalogById(long catalogId) {
        try {
            // CatalogLoader runs only on a miss. When it finds no row it returns null, which Guava
            // rejects with InvalidCacheLoadException, so callers get a WrappedModelException with
            // that cause.
            return this.catalogs.get(catalogId, CatalogLoader.create(this, catalogId));
        } catch (Exception exception) {
            throw new WrappedModelException("Cannot find catalog for id " + catalogId, exception);
        }
    }

    public final List<Catalog> listCatalogs(boolean searchOnly) {
        final PropertyCache properties = this.catalogQuery().buildSelect(
                Optional.absent(),
                Optional.absent());
        final List<Catalog> catalogs = Lists.newArrayList();

        try {
            // One tempData is shared by every row; loadCatalog overwrites the fields it reads for
            // each row.
            final Catalog.CatalogTempData tempData = new Catalog.CatalogTempData();
            while (properties.refresh()) {
                // Every row is cached, including catalogs that the search filter then skips.
                final Catalog catalog = cacheCatalog(properties, tempData);
                if (searchOnly && !catalog.searchConfiguration().isSearchEnabled()) {
                    continue;
                }
                catalogs.add(catalog);
            }
        } finally {
            properties.load();
        }
        return catalogs;
    }

    /**
     * Emits the catalog with the given identifier, if it can be found, then completes.
     */
    public static void emitCatalog(CatalogCache cache, long catalogId, FlowableEmitter emitter) {
        Catalog catalog = null;
        try {
            try {
                // Only a WrappedModelException caused by InvalidCacheLoadException, meaning
                // CatalogLoader found no row, counts as missing; other causes are rethrown to the
                // outer handler.
                catalog = cache.getCatalogById(catalogId);
            } catch (WrappedModelException missing) {
                // A missing catalog completes without emitting
                if (!(missing.getCause() instanceof CacheLoader.InvalidCacheLoadException)) {
                    throw missing;
                }
            }
            // Emission is skipped when the catalog is missing or the subscriber cancelled, but a
            // missing catalog still completes.
            if (catalog != null && !emitter.isCancelled()) {
                emitter.onNext(catalog);
            }
            if (!emitter.isCancelled()) {
                emitter.onComplete();
            }
        } catch (Exception exception) {
            // Exceptions other than a missing catalog go to the emitter rather than to the
            // caller.
            emitter.onError(exception);
        }
    }

    public final Catalog getCatalogWithCategories(long catalogId) {
        return loadCatalogSection(catalogId, CategorySearches.CategorySearchType.CATEGORIES);
    }

    private Catalog loadCatalogSection(long catalogId, CategorySearches.CategorySearchType section) {
        // The second argument pairs the section with the catalog id. Only the first row is used,
        // and it is cached; the method returns null when no row comes back.
        final PropertyCache properties = this.catalogQuery().buildSelect(
                Optional.absent(),
                Optional.of(new Pair<>(section, catalogId))
        );
        Catalog catalog = null;
        try {
            if (properties.refresh()) catalog = cacheCatalog(properties, new Catalog.CatalogTempData());
        } finally {
            properties.load();
        }
        return catalog;
    }

    /**
     * Column indices must match the column order of buildSelect. When the lookup for the id in
     * column 0 returns a catalog, that instance is returned and no other column is read.
     */
    Catalog loadCatalog(PropertyCache properties, Catalog.CatalogTempData tempData) {
        Catalog catalog;

        // The id is read first so the cache can be checked before any other column is read; on a
        // cache hit only id is written to tempData.
        tempData.id = properties.getLong(0);

        catalog = this.catalogs.getIfPresent(tempData.id);
        if (catalog == null) {
            tempData.name = properties.getString(1);
            tempData.shortName = properties.getString(2);
            tempData.description = properties.getString(3);
            tempData.furnitureDescriptionTabs = Lists.newArrayList();
            // Column 4 holds comma-separated tab values; empty pieces are dropped, so an empty
            // string gives an empty tab list and doubled commas add no entry.
            for (String tab : Splitter.on(",").omitEmptyStrings().split(
                    properties.getString(4))) {
                tempData.furnitureDescriptionTabs.add(
                        FurnitureDescTabs.ServerTabs.fromValue(tab));
            }
            final String visualizationModeName = properties.getString(5);
            // An empty column 5 falls back to USE_COMPANY_VALUE instead of going through
            // Mode3d.fromValue.
            if (visualizationModeName.isEmpty()) {
                tempData.visualizationMode = Mode3d.USE_COMPANY_VALUE;
            } else {
                tempData.visualizationMode = Mode3d.fromValue(visualizationModeName);
            }
            tempData.companyId = properties.getInt(6);
            tempData.catalogThumbnailPhotoStyle = PhotoStyle.fromValue(properties.getString(7));
            tempData.categoryPhotoStyle = PhotoStyle.fromValue(properties.getString(8));
            tempData.partsPhotoStyle = PhotoStyle.fromValue(properties.getString(9));

            tempData.xDimensionName = properties.getString(10);
            tempData.yDimensionName = properties.getString(11);
            tempData.zDimensionName = properties.getString(12);
            tempData.currency = properties.getString(13);

            tempData.primaryCategoryId = properties.getLong(14);
            tempData.secondaryCategoryId = properties.getLong(15);

            tempData.displayDatasheet = properties.getBoolean(16);
            tempData.displayExtendedCells = properties.getBoolean(17);

            tempData.defaultPriceCoefficient = properties.getBigDecimal(18);
            tempData.optionString1 = properties.getNullableString(19);
            tempData.optionString2 = properties.getNullableString(20);
            tempData.optionString3 = properties.getNullableString(21);
            tempData.optionString4 = properties.getNullableString(22);
            tempData.optionString5 = properties.getNullableString(23);

            tempData.optionNumber1 = properties.getNullableString(24);
            tempData.optionNumber2 = properties.getNullableString(25);
            tempData.optionNumber3 = properties.getNullableString(26);
            tempData.optionNumber4 = properties.getNullableString(27);
            tempData.optionNumber5 = properties.getNullableString(28);

            tempData.parametricTempData.depthDefault = properties.findBigDecimal(29);
            tempData.parametricTempData.depthMax = properties.findBigDecimal(30);
            tempData.parametricTempData.depthMin = properties.findBigDecimal(31);
            tempData.parametricTempData.heightDefault = properties.findBigDecimal(32);
            tempData.parametricTempData.heightMax = properties.findBigDecimal(33);
            tempData.parametricTempData.heightMin = properties.findBigDecimal(34);
            tempData.parametricTempData.widtDefault = properties.findBigDecimal(35);
            tempData.parametricTempData.widthMax = properties.findBigDecimal(36);
            tempData.parametricTempData.widthMin = properties.findBigDecimal(37);
            tempData.parametricTempData.doorMaximumSize = properties.findBigDecimal(38);
            tempData.parametricTempData.doorMinimumSize = properties.findBigDecimal(39);

            tempData.sortingTempData.accessories = SortingOrder.fromValue(properties.getString(40));
            tempData.sortingTempData.assemblyLocations =
                    SortingOrder.fromValue(properties.getString(41));
            tempData.sortingTempData.assemblyThemes = SortingOrder.fromValue(properties.getString(42));
            tempData.sortingTempData.serverCaptures =
                    SortingOrder.fromValue(properties.getString(43));
            tempData.sortingTempData.categories = SortingOrder.fromValue(properties.getString(44));
            tempData.sortingTempData.dressingThemes = SortingOrder.fromValue(properties.getString(45));
            tempData.sortingTempData.furnitures = SortingOrder.fromValue(properties.getString(46));
            tempData.sortingTempData.furnitureVariants = SortingOrder.fromValue(properties.getString(47));
            tempData.sortingTempData.shades = SortingOrder.fromValue(properties.getString(48));
            tempData.sortingTempData.tags = SortingOrder.fromValue(properties.getString(49));
            tempData.sortingTempData.zones = SortingOrder.fromValue(properties.getString(50));

            tempData.searchTempData.xSearchEnabled = properties.getBoolean(51);
            tempData.searchTempData.xSearchName = properties.findString(52);
            tempData.searchTempData.ySearchEnabled = properties.getBoolean(53);
            tempData.searchTempData.ySearchName = properties.findString(54);
            tempData.searchTempData.zSearchEnabled = properties.getBoolean(55);
            tempData.searchTempData.zSearchName = properties.findString(56);
            tempData.searchTempData.nameSearchEnabled = properties.getBoolean(57);
            tempData.searchTempData.nameSearchName = properties.findString(58);
            tempData.searchTempData.referenceSearchEnabled = properties.getBoolean(59);
            tempData.searchTempData.referenceSearchName = properties.findString(60);
            tempData.searchTempData.collectionSearchEnabled = properties.getBoolean(61);
            tempData.searchTempData.collectionSearchName = properties.findString(62);
            tempData.searchTempData.providerSearchEnabled = properties.getBoolean(63);
            tempData.searchTempData.providerSearchName = properties.findString(64);

            tempData.measurementSystem = MeasurementSystem.fromValue(properties.getString(65));

            // loadFields receives the new map, this catalog id and an empty list. Whatever it puts
            // in the map becomes the generic items of the search configuration, in HashMap
            // iteration order, which is not sorted.
            final CatalogSearchConfiguration.CatalogSearchConfigurationTemp searchTempData = tempData.searchTempData;
            final ProductSheetFieldLoader loader = factory.getProductSheetFields();
            final long catalogId = tempData.id;
            final Map<Long, ProductSheetField> emptyMap = Maps.newHashMap();
            loader.loadFields(emptyMap, Optional.of(catalogId), Collections.emptyList());
            searchTempData.genericItems = Lists.newArrayList(emptyMap.values());

            // Constructed only after all tempData fields, including the search configuration, are
            // filled.
            catalog = new Catalog(tempData);

            DataLayerFactory.documents().attachDocuments(catalog);

            // Load the TTF document
            final List<Document> documents = factory.getDocuments().loadDocuments(
                    Sets.newHashSet(
                            FileType.TTF
                    ),
                    Sets.newHashSet(
                            catalog.getId()
                    ),
                    FileableType.FILEABLE_TYPE_CATALOG
            );
            catalog.setSymbolsFontUrl(
                    documents.isEmpty() ? Optional.absent() : documents.get(0).url()
            );
        }

        return catalog;
    }

    /**
     * Instantiate a catalog from the datalayer result and save it in the cache.
     * @param properties datalayer result.
     * @param tempData intermediate data to create the catalog.
     * @return catalog instance.
     */
    private Catalog cacheCatalog(PropertyCache properties, Catalog.CatalogTempData tempData) {
        final Catalog catalog = loadCatalog(properties, tempData);
        // The put also runs when loadCatalog returned the already cached instance, replacing the
        // entry with itself.
        this.catalogs.put(catalog.getId(), catalog);
        return catalog;
    }

}
