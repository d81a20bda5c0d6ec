/*
 * Reads furniture rows from the local database and turns them into Furniture objects, either one
 * at a time or as RxJava Flowables that do their cursor work on the io scheduler. Furniture row
 * queries go through openCursor, which first refreshes the multiFurnitureEnabled flag that
 * buildFurniture reads to decide displayability, so openCursor has to run before rows are built.
 * The batched streams map rows through a BatchLoader of 100, whose batch consumer fillDetails
 * attaches variants, documents, collections, option references, dynamic fields and ecolix options
 * with further bulk queries. Search fields are built per catalog and kept in a small cache that
 * load() clears. Each cursor opened here is finished with load() in a finally block.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.loading.BatchLoader;
import com.talrerel.osmose.core.loading.FillLevel;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.fields.FieldableType;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.CatalogSearchConfiguration;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.FCollection;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureDynamicField;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.model.objects.server.ProductSheetField;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.FlowableEmitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public final class FurnitureLoader extends DataLayer {
    /**
     * Holds the search fields of at most 50 catalogs, keyed by catalog id. Entries are built on
     * first request by loadSearchFields and are all dropped by load().
     */
    private final Cache<Long, List<FurnitureField>> searchFieldsCache =
            CacheBuilder.newBuilder().maximumSize(50L).build();
    /**
     * Overwritten from the loaded version on every openCursor call and read by buildFurniture, so
     * rows are judged with the value from the latest openCursor call.
     */
    boolean multiFurnitureEnabled;

    public FurnitureLoader(DataLayerFactory factory) {
        super(factory);
    }

    /**
     * Runs the superclass load first, then empties the search field cache so the next searchFields
     * call rebuilds from the freshly loaded data.
     */
    @Override
    public final void load() {
        super.load();
        searchFieldsCache.invalidateAll();
    }

    /**
     * A null catalog gives an empty immutable list without touching the cache. Otherwise every
     * caller for the same catalog id gets the same cached list instance until it is evicted or
     * load() runs.
     */
    public final List<FurnitureField> searchFields(Catalog catalog) {
        List<FurnitureField> fields;
        if (catalog == null) fields = Collections.emptyList();
        else
            try {
                // Guava wraps checked exceptions from loadSearchFields in ExecutionException,
                // which becomes IllegalArgumentException below; unchecked ones arrive as
                // UncheckedExecutionException and are not caught here.
                fields = searchFieldsCache.get(catalog.getId(), () -> loadSearchFields(catalog));
            } catch (ExecutionException e) {
                throw new IllegalArgumentException(
                        "Could not find search fields for catalog " + catalog.getId(), e);
            }
        return fields;
    }

    /**
     * Builds the sorted search fields enabled in the catalog configuration, keeping the range
     * fields only when the stored furnitures give their bounds.
     */
    private List<FurnitureField> loadSearchFields(Catalog catalog) {
        List<FurnitureField> fields = Lists.newArrayList();
        CatalogSearchConfiguration configuration = catalog.searchConfiguration();
        // Name and reference fields depend only on the configuration, so they are added before the
        // index query runs.
        if (configuration.nameItem.searchType().isEnabled())
            fields.add(FurnitureField.from(configuration.nameItem));
        if (configuration.referenceItem.searchType().isEnabled())
            fields.add(FurnitureField.from(configuration.referenceItem));
        PropertyCache cursor = factory.dataSource.database().furnitureSearches().getIndexes();
        try {
            // The index query is read for one row only. If it returns none, the collection,
            // provider and the three range fields are all skipped, while the generic fields below
            // are still added.
            if (cursor.refresh()) {
                // Collection and provider fields also need a value above zero in columns 0 and 1;
                // for example a 0 in column 1 leaves the provider field out even when it is
                // enabled.
                if (configuration.collectionItem.searchType().isEnabled() && cursor.getLong(0) > 0L)
                    fields.add(FurnitureField.from(configuration.collectionItem));
                if (configuration.providerItem.searchType().isEnabled() && cursor.getLong(1) > 0L)
                    fields.add(FurnitureField.from(configuration.providerItem));
                Optional<BigDecimal> xMin = cursor.findBigDecimal(2);
                Optional<BigDecimal> xMax = cursor.findBigDecimal(3);
                Optional<BigDecimal> yMin = cursor.findBigDecimal(4);
                Optional<BigDecimal> yMax = cursor.findBigDecimal(5);
                Optional<BigDecimal> zMin = cursor.findBigDecimal(6);
                Optional<BigDecimal> zMax = cursor.findBigDecimal(7);
                // A range field needs both of its bounds. With xMin present but xMax absent, the x
                // field is left out even when it is enabled.
                if (configuration.xItem.searchType().isEnabled() && xMin.isPresent() && xMax.isPresent())
                    fields.add(FurnitureField.from(configuration.xItem, xMin.get(), xMax.get()));
                if (configuration.yItem.searchType().isEnabled() && yMin.isPresent() && yMax.isPresent())
                    fields.add(FurnitureField.from(configuration.yItem, yMin.get(), yMax.get()));
                if (configuration.zItem.searchType().isEnabled() && zMin.isPresent() && zMax.isPresent())
                    fields.add(FurnitureField.from(configuration.zItem, zMin.get(), zMax.get()));
            }
        } finally {
            cursor.load();
        }
        // Generic fields are added after the cursor is finished because they depend only on the
        // configuration.
        for (ProductSheetField field : configuration.genericItems)
            if (field.searchType().isEnabled()) fields.add(FurnitureField.from(field));
        // Sorting uses FurnitureField's natural order, so the order in which fields were added
        // above does not decide the result.
        Collections.sort(fields);
        return fields;
    }

    /**
     * Streams every furniture matching the thumbnail filters in name order. Rows are handled in
     * batches of 100, and each batch is filled with all details. Exceptions go to emitter.onError(e)
     * instead of being thrown, and the cursor is finished on every exit.
     */
    public static void emitFilteredFurnitures(
            FurnitureLoader loader, List<String> thumbnailFilters, FlowableEmitter emitter) {
        // Restricts only by thumbnail filters. FULL mode and name order are fixed, and no category
        // map is given, so every built furniture has an absent parent.
        PropertyCache cursor =
                loader.openCursor(
                        Optional.absent(),
                        Optional.of(thumbnailFilters),
                        Optional.absent(),
                        Optional.absent(),
                        Optional.absent(),
                        Optional.absent(),
                        LoadMode.FULL,
                        SortingOrder.NAME_ASC);
        try {
            // One scratch object is reused for every row; buildFurniture overwrites its fields on
            // each call.
            Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
            // cursor, batchConsumer, mapper and sink are all assigned before collect() runs the
            // load.
            BatchLoader<Furniture> batchLoader = BatchLoader.create(100);
            batchLoader.cursor = cursor;
            batchLoader.batchConsumer = batch -> loader.fillDetails(batch, FillLevel.ALL);
            batchLoader.mapper = row -> loader.buildFurniture(data, row, Collections.emptyMap());
            batchLoader.sink = emitter;
            batchLoader.collect();
            // Completion is sent only when the subscriber has not cancelled, so a cancelled stream
            // gets no terminal event from here.
            if (!emitter.isCancelled()) emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        } finally {
            cursor.load();
        }
    }

    /**
     * Rows are emitted in name order with no duplicate or display filtering, unlike
     * queryFurnitures. Here openCursor runs outside the try, so a failure while opening it does
     * not go through emitter.onError(e).
     */
    public final io.reactivex.Flowable<Furniture> furnituresByIds(List<Long> ids) {
        // Each subscription runs this lambda again and opens its own cursor. BUFFER queues emitted
        // items without bound when downstream requests fewer than are produced.
        return io.reactivex.Flowable.create(
                        emitter -> {
                            PropertyCache cursor =
                                    openCursor(
                                            Optional.of(ids),
                                            Optional.absent(),
                                            Optional.absent(),
                                            Optional.absent(),
                                            Optional.absent(),
                                            Optional.absent(),
                                            LoadMode.FULL,
                                            SortingOrder.NAME_ASC);
                            try {
                                Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
                                BatchLoader<Furniture> batchLoader = BatchLoader.create(100);
                                batchLoader.cursor = cursor;
                                // Each batch of up to 100 built furnitures is filled at
                                // FillLevel.ALL by fillDetails.
                                batchLoader.batchConsumer = batch -> fillDetails(batch, FillLevel.ALL);
                                batchLoader.mapper = row -> buildFurniture(data, row, Collections.emptyMap());
                                batchLoader.sink = emitter;
                                batchLoader.collect();
                                if (!emitter.isCancelled()) emitter.onComplete();
                            } catch (Exception e) {
                                emitter.onError(e);
                            } finally {
                                cursor.load();
                            }
                        },
                        io.reactivex.BackpressureStrategy.BUFFER)
                .cast(Furniture.class)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Looks up one id in FULL mode and reads only the first row. It returns null when there is no
     * row. The result is neither passed through fillDetails nor checked for displayability, so
     * variants, documents and options are not attached.
     */
    public final Furniture furnitureById(long id) {
        PropertyCache cursor =
                openCursor(
                        Optional.of(Lists.newArrayList(new Long[]{id})),
                        Optional.absent(),
                        Optional.absent(),
                        Optional.absent(),
                        Optional.absent(),
                        Optional.absent(),
                        LoadMode.FULL,
                        SortingOrder.NAME_ASC);
        try {
            return cursor.refresh()
                    ? buildFurniture(new Furniture.FurnitureTempData(), cursor, Collections.emptyMap())
                    : null;
        } finally {
            cursor.load();
        }
    }

    /**
     * Restricts by furniture configuration id and orders by the catalog's furniture sorting. No
     * category map is given, so parents stay absent.
     */
    public final io.reactivex.Flowable<Furniture> catalogFurnitures(
            Catalog catalog,
            long configurationId,
            Optional<ParametricInformation> information,
            Optional<FurnitureSearch> search,
            int displayFilter,
            int loadMode) {
        return queryFurnitures(
                Optional.absent(),
                Optional.absent(),
                Optional.absent(),
                Optional.of(configurationId),
                search,
                information,
                loadMode,
                displayFilter,
                catalog.sorting().furnitures);
    }

    /**
     * An empty collection returns an empty Flowable without querying. The order comes from the
     * first category's catalog, and it is applied to all categories even if they belong to other
     * catalogs.
     */
    public final io.reactivex.Flowable<Furniture> categoryFurnitures(
            Collection<Category> categories,
            Optional<FurnitureSearch> search,
            Optional<ParametricInformation> information,
            int displayFilter,
            int loadMode) {
        if (categories.isEmpty()) return io.reactivex.Flowable.empty();
        SortingOrder order = categories.iterator().next().catalog().sorting().furnitures;
        return queryFurnitures(
                Optional.absent(),
                Optional.absent(),
                Optional.of(categories),
                Optional.absent(),
                search,
                information,
                loadMode,
                displayFilter,
                order);
    }

    /**
     * Streams the furnitures matching the given criteria, each one at most once and, unless all
     * are asked for, only the displayable ones.
     */
    private io.reactivex.Flowable<Furniture> queryFurnitures(
            Optional<List<Long>> furnitureIds,
            Optional<List<String>> thumbnailFilters,
            Optional<Iterable<Category>> filteredCategories,
            Optional<Long> configurationId,
            Optional<FurnitureSearch> search,
            Optional<ParametricInformation> information,
            int loadMode,
            int displayFilter,
            SortingOrder sortingOrder) {
        return io.reactivex.Flowable.create(
                        emitter -> {
                            try {
                                // Maps category id to Category. The key set restricts the query,
                                // and the same map lets buildFurniture resolve each row's parent
                                // from column 58. When no categories are given the map stays
                                // empty, so every parent is absent.
                                Map<Long, Category> cursorCategories = Maps.newHashMap();
                                if (filteredCategories.isPresent())
                                    for (Category category : filteredCategories.get()) {
                                        cursorCategories.put(category.id(), category);
                                    }
                                // Opened inside the outer try, so a failure while opening the
                                // cursor also reaches emitter.onError(e).
                                PropertyCache cursor =
                                        openCursor(
                                                furnitureIds,
                                                thumbnailFilters,
                                                filteredCategories.isPresent()
                                                        ? Optional.of(cursorCategories.keySet())
                                                        : Optional.absent(),
                                                configurationId,
                                                search,
                                                information,
                                                loadMode,
                                                sortingOrder);
                                try {
                                    // One set per subscription, shared by every batch, so a
                                    // furniture id that appears in several rows is handled only
                                    // for its first row, with that row's parent.
                                    Set<Long> ids = Sets.newHashSet();
                                    Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
                                    BatchLoader<Furniture> batchLoader = BatchLoader.create(100);
                                    batchLoader.cursor = cursor;
                                    batchLoader.batchConsumer = batch -> fillDetails(batch, FillLevel.ALL);
                                    batchLoader.mapper = row -> buildFurniture(data, row, cursorCategories);
                                    batchLoader.sink = emitter;
                                    // With SHOW_DISPLAYABLE_ONLY, a row whose furniture is not
                                    // displayable is dropped.
                                    batchLoader.filter =
                                            furniture -> inSet(ids, displayFilter, furniture);
                                    batchLoader.collect();
                                } finally {
                                    // The cursor is finished before completion is signalled. An
                                    // exception from collect still runs this finally before
                                    // reaching onError below.
                                    cursor.load();
                                }
                                if (!emitter.isCancelled()) emitter.onComplete();
                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        },
                        io.reactivex.BackpressureStrategy.BUFFER)
                .cast(Furniture.class)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * loadMode takes a LoadMode constant. The version flag is re-read on every call before the
     * search runs, and all criteria are passed through unchanged. The caller owns the returned
     * cursor and must call load() on it.
     */
    public final PropertyCache openCursor(
            Optional<List<Long>> furnitureIds,
            Optional<List<String>> thumbnailFilters,
            Optional<Iterable<Long>> categoryIds,
            Optional<Long> furnitureConfigurationId,
            Optional<FurnitureSearch> furnitureSearch,
            Optional<ParametricInformation> parametricInformation,
            int loadMode,
            SortingOrder sortingOrder) {
        multiFurnitureEnabled = factory.getVersion().loadVersion().enableMultimeuble;
        return factory.dataSource
                .database()
                .furnitureSearches()
                .searchFurnitures(
                        furnitureIds,
                        thumbnailFilters,
                        categoryIds,
                        furnitureConfigurationId,
                        furnitureSearch,
                        parametricInformation,
                        loadMode,
                        sortingOrder);
    }

    /**
     * Streams all displayable furnitures.
     *
     * @return
     */
    public final io.reactivex.Flowable<Furniture> displayableFurnitures() {
        // Uses LIGHT mode and no BatchLoader. Rows are neither filled with details nor checked for
        // duplicate ids, and only displayable furnitures are emitted.
        return io.reactivex.Flowable.<Furniture>create(
                        emitter -> {
                            PropertyCache cursor =
                                    openCursor(
                                            Optional.absent(),
                                            Optional.absent(),
                                            Optional.absent(),
                                            Optional.absent(),
                                            Optional.absent(),
                                            Optional.absent(),
                                            LoadMode.LIGHT,
                                            SortingOrder.NAME_ASC);
                            try {
                                Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
                                // Cancellation is checked before each row, so a cancelled
                                // subscriber stops the read without draining the cursor.
                                while (!emitter.isCancelled() && cursor.refresh()) {
                                    // A fresh empty map is given for each row, so every
                                    // furniture's parent is absent.
                                    Furniture furniture = buildFurniture(data, cursor, Maps.newHashMap());
                                    if (furniture.isDisplayable()) emitter.onNext(furniture);
                                }
                                if (!emitter.isCancelled()) emitter.onComplete();
                            } catch (Exception e) {
                                emitter.onError(e);
                            } finally {
                                cursor.load();
                            }
                        },
                        io.reactivex.BackpressureStrategy.BUFFER)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Runs four queries in turn, each cursor finished before the next opens. Primary and secondary
     * keep every row. Filtered keeps only the getThemeJoinQuery(false) rows whose id also came
     * back from getThemeJoinQuery(true). If any query throws, the method throws and no links are
     * returned.
     */
    static FurnitureLinks loadFurnitureLinks(FurnitureLoader loader) {
        FurnitureLinks links = new FurnitureLinks();
        PropertyCache primaryCursor = loader.factory.dataSource.database().furnitureSearches().getNameReferenceQuery();
        try {
            while (primaryCursor.refresh())
                links.primary.add(
                        new FurnitureLink(
                                primaryCursor.getLong(0),
                                primaryCursor.getString(1),
                                primaryCursor.getString(2),
                                primaryCursor.getLong(3)));
        } finally {
            primaryCursor.load();
        }
        PropertyCache secondaryCursor = loader.factory.dataSource.database().furnitureSearches().getThemeQuery();
        try {
            while (secondaryCursor.refresh())
                links.secondary.add(
                        new FurnitureLink(
                                secondaryCursor.getLong(0),
                                secondaryCursor.getString(1),
                                secondaryCursor.getString(2),
                                secondaryCursor.getLong(3)));
        } finally {
            secondaryCursor.load();
        }
        // Only the ids from column 0 are kept, and only as a membership test for the next query.
        Set<Long> knownIds = Sets.newHashSet();
        PropertyCache knownCursor = loader.factory.dataSource.database().furnitureSearches().getThemeJoinQuery(true);
        try {
            while (knownCursor.refresh()) knownIds.add(knownCursor.getLong(0));
        } finally {
            knownCursor.load();
        }
        PropertyCache filteredCursor = loader.factory.dataSource.database().furnitureSearches().getThemeJoinQuery(false);
        try {
            // For example, known ids {3, 7} and filtered rows with ids 3, 5 and 7 give links for 3
            // and 7 only.
            while (filteredCursor.refresh())
                if (knownIds.contains(filteredCursor.getLong(0)))
                    links.filtered.add(
                            new FurnitureLink(
                                    filteredCursor.getLong(0),
                                    filteredCursor.getString(1),
                                    filteredCursor.getString(2),
                                    filteredCursor.getLong(3)));
        } finally {
            filteredCursor.load();
        }
        return links;
    }

    /** Keeps a furniture the first time its id is seen, when the display filter allows it. */
    static boolean inSet(Set<Long> ids, int displayFilter, Furniture furniture) {
        // The id is recorded before the display check. With SHOW_DISPLAYABLE_ONLY, a
        // non-displayable furniture 6 is rejected and stored, so a later row with id 6 is rejected
        // as a duplicate even if it would be displayable. Any displayFilter other than SHOW_ALL
        // behaves as displayable-only.
        if (ids.contains(furniture.id())) return false;
        ids.add(furniture.id());
        return displayFilter == DisplayFilter.SHOW_ALL
                || furniture.isDisplayable();
    }

    /** Builds a furniture from the current cursor row. */
    final Furniture buildFurniture(
            Furniture.FurnitureTempData data, PropertyCache cursor, Map<Long, Category> cache) {
        // Column positions are fixed by the furniture query: get methods read required columns and
        // find methods return Optionals. Column 8 is not read.
        data.id = cursor.getLong(0);
        data.reference = cursor.getString(1);
        data.name = cursor.getString(2);
        data.shortDescription = cursor.findString(3);
        data.description = cursor.findString(4);
        data.url = cursor.findString(5);
        // The controller setting overrides the URL read just above, so datasheet links are hidden
        // whatever the row holds.
        if (Model.controller().forceHideDatasheetWebLink()) data.url = Optional.absent();
        data.commentsNumber = cursor.getInt(6);
        data.popularity = cursor.getFloat(7);
        data.dressingId = cursor.findLong(9);
        data.defaultThemeId = cursor.findLong(10);
        data.assemblyId = cursor.findLong(11);
        data.collectionId = cursor.findLong(12);
        data.price = cursor.findNonZeroBigDecimal(13);
        data.ecotax = cursor.findNonZeroBigDecimal(14);
        data.symbols = cursor.findString(15);
        data.x = cursor.findNonZeroBigDecimal(16);
        data.y = cursor.findNonZeroBigDecimal(17);
        data.z = cursor.findNonZeroBigDecimal(18);
        data.xOverall = cursor.findNonZeroBigDecimal(19);
        data.yOverall = cursor.findNonZeroBigDecimal(20);
        data.zOverall = cursor.findNonZeroBigDecimal(21);
        data.leftExcess = cursor.findNonZeroBigDecimal(22);
        data.frontExcess = cursor.findNonZeroBigDecimal(23);
        data.upExcess = cursor.findNonZeroBigDecimal(24);
        data.diameter = cursor.findNonZeroBigDecimal(25);
        data.volume = cursor.findNonZeroBigDecimal(26);
        data.weight = cursor.findNonZeroBigDecimal(27);
        data.maxLoad = cursor.findNonZeroBigDecimal(28);
        data.size = cursor.findString(29);
        data.materials = cursor.findString(30);
        data.color = cursor.findString(31);
        data.providerName = cursor.findString(32);
        data.family = cursor.findString(33);
        data.subfamily = cursor.findString(34);
        // Read straight from the integers map. A missing entry and a 0 both give Optional.absent(); any
        // other value is wrapped.
        Integer numInBox = cursor.integers.get(35);
        data.parcelCount = numInBox == null || numInBox == 0 ? Optional.absent() : Optional.of(numInBox);

        // Parametric bounds are read as plain Optionals: column order 36 to 46 goes default, max,
        // min for depth, height and width, then the door maximum and minimum.
        data.parametricTempData.depthDefault = cursor.findBigDecimal(36);
        data.parametricTempData.depthMax = cursor.findBigDecimal(37);
        data.parametricTempData.depthMin = cursor.findBigDecimal(38);
        data.parametricTempData.heightDefault =
                cursor.findBigDecimal(39);
        data.parametricTempData.heightMax = cursor.findBigDecimal(40);
        data.parametricTempData.heightMin = cursor.findBigDecimal(41);
        data.parametricTempData.widtDefault = cursor.findBigDecimal(42);
        data.parametricTempData.widthMax = cursor.findBigDecimal(43);
        data.parametricTempData.widthMin = cursor.findBigDecimal(44);
        data.parametricTempData.doorMaximumSize = cursor.findBigDecimal(45);
        data.parametricTempData.doorMinimumSize = cursor.findBigDecimal(46);

        // Workspace sizes and offsets use getBigDecimal, not find, so these six columns are read
        // as required values.
        data.volumeCheckerTempData.workspaceX = cursor.getBigDecimal(47);
        data.volumeCheckerTempData.workspaceY = cursor.getBigDecimal(48);
        data.volumeCheckerTempData.workspaceZ = cursor.getBigDecimal(49);
        data.volumeCheckerTempData.workspaceOffsetX =
                cursor.getBigDecimal(50);
        data.volumeCheckerTempData.workspaceOffsetY =
                cursor.getBigDecimal(51);
        data.volumeCheckerTempData.workspaceOffsetZ =
                cursor.getBigDecimal(52);

        data.position = cursor.getLong(53);
        data.structureId = cursor.getLong(54);
        data.isRoom = cursor.getBoolean(55);
        data.displayPrice = cursor.getBoolean(56);
        // The catalog is resolved through the factory's catalog layer by the id in column 57.
        data.catalog = factory
                .getCatalogs()
                .getCatalogById(cursor.getLong(57));
        // The parent comes from the map passed in, so it is absent whenever that map lacks the id
        // in column 58, including every call given an empty map.
        data.parent =
                Optional.fromNullable(cache.get(cursor.getLong(58)));
        // Needs a positive structure id; a room also needs the multi-furniture flag. For example
        // structureId 12, isRoom true and the flag false gives false, while structureId 0 gives
        // false in every case.
        data.isDisplayable =
                data.structureId > 0L && (!data.isRoom || multiFurnitureEnabled);
        return new Furniture(data);
    }

    /**
     * Fills a collection of furniture with their details, as far as the fill level asks.
     *
     * @param furnitures Furnitures to fill.
     */
    public final void fillDetails(
            Collection<Furniture> furnitures, FillLevel level) {
        // fillOther drives variants, documents, collections, option references, dynamic fields and
        // ecolix options, in that order; fillOptions is handled on its own at the end.
        if (level.fillOther) {
            ItemLoader variants =
                    (ItemLoader)
                            factory.getDataLayer(DataLayerFactory.DataLayerType.FURNITURE_VARIANT_LINKS);
            // furnitureById groups repeated ids so each copy gets the variants, while
            // furnituresById keeps the last furniture seen per id, used only to find the catalog.
            Map<Long, List<Furniture>> furnitureById = Maps.newHashMap();
            Map<Long, Furniture> furnituresById = Maps.newHashMap();
            for (Furniture furniture : furnitures) {
                List<Furniture> list = furnitureById.get(furniture.id());
                if (list == null) {
                    list = Lists.newArrayList(new Furniture[]{furniture});
                    furnitureById.put(furniture.id(), list);
                } else list.add(furniture);
                furnituresById.put(furniture.id(), furniture);
            }
            PropertyCache cursor =
                    variants.factory.dataSource.database().tagSearches().buildSelectQuery(furnitureById.keySet());
            try {
                while (cursor.refresh()) {
                    long furnitureId = cursor.getNullableLong(0);
                    boolean isPrincipal =
                            cursor.getBoolean(1);

                    // Each variant takes the catalog of the furniture it belongs to, looked up by
                    // the row's furniture id.
                    Catalog catalog = furnituresById.get(furnitureId).catalog();
                    FurnitureVariant reference = new FurnitureVariant(
                            cursor.getLong(2),
                            catalog,
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getLong(5),
                            isPrincipal);
                    Pair<Long, FurnitureVariant> link = new Pair<>(furnitureId, reference);
                    List<Furniture> list = furnitureById.get(link.first);
                    // A row whose furniture id has no group is skipped.
                    if (list != null)
                        for (Furniture furniture : list) {
                            furniture.addVariant(link.second);
                        }
                }
            } finally {
                cursor.load();
            }
            factory.getDocuments().attachDocuments(furnitures);
            DefaultCache collectionCache =
                    (DefaultCache)
                            factory.getDataLayer(DataLayerFactory.DataLayerType.COLLECTIONS);
            // Only furnitures that already have a collection are grouped; this step replaces their
            // collection with the summary read from the database.
            Map<Long, List<Furniture>> furnituresByCollection = Maps.newHashMapWithExpectedSize(furnitures.size());
            for (Furniture furniture : furnitures)
                if (furniture.hasCollection()) {
                    long collectionId = furniture.collection().get().id();
                    List<Furniture> list = furnituresByCollection.get(collectionId);
                    if (list == null) {
                        list = Lists.newArrayList();
                        furnituresByCollection.put(collectionId, list);
                    }
                    list.add(furniture);
                }
            PropertyCache collectionCursor =
                    collectionCache.factory.dataSource.database().fileSearches().findSummariesByIds(furnituresByCollection.keySet());
            try {
                // One scratch object is reused for every summary row. Fields the summary query
                // does not return get fixed values: an empty reference, absent optionals and both
                // flags true.
                FCollection.CollectionTempData data = new FCollection.CollectionTempData();
                while (collectionCursor.refresh()) {
                    data.id = collectionCursor.getNullableLong(0);
                    data.name = collectionCursor.getString(1);
                    data.reference = "";
                    data.observation = Optional.absent();
                    data.technicalInformation =
                            collectionCursor.findString(2);
                    data.technicalDescription = Optional.absent();
                    data.style = Optional.absent();
                    data.providerId = Optional.absent();
                    data.providerName = Optional.absent();
                    data.designerName = Optional.absent();
                    data.congres = Optional.absent();
                    data.isActive = true;
                    data.isWebSendingEnabled = true;

                    FCollection linkedItem = new FCollection(data);
                    List<Furniture> list = furnituresByCollection.get(linkedItem.id());
                    for (Furniture furniture : list) furniture.setCollection(Optional.of(linkedItem));
                    // Removing the handled id leaves in the map only collections that had no row,
                    // which the loop after the cursor clears.
                    furnituresByCollection.remove(linkedItem.id());
                }
                // Every grouped furniture is reassigned: those whose collection had no row get
                // Optional.absent().
                for (List<Furniture> list : furnituresByCollection.values())
                    for (Furniture furniture : list) furniture.setCollection(Optional.absent());
            } finally {
                collectionCursor.load();
            }
            // Option references are linked after collections and before dynamic fields, with the
            // FURNITURE type.
            factory.getOptionItems().linkReferences(OptionableLinker.OptionableType.FURNITURE, furnitures);
            DefaultLoader dynamicFieldHandler =
                    (DefaultLoader)
                            factory.getDataLayer(DataLayerFactory.DataLayerType.DYNAMIC_FIELD_LINKS);
            // An empty input skips the dynamic field query.
            if (!furnitures.isEmpty()) {
                // Groups by id again so a field row reaches every copy of a repeated furniture.
                Map<Long, List<Furniture>> furnitureCache = Maps.newHashMap();
                for (Furniture furniture : furnitures) {
                    List<Furniture> list = furnitureCache.get(furniture.id());
                    if (list == null) {
                        list = Lists.newArrayListWithCapacity(1);
                        furnitureCache.put(furniture.id(), list);
                    }
                    list.add(furniture);
                }
                PropertyCache fieldCursor =
                        dynamicFieldHandler
                                .factory
                                .dataSource
                                .database()
                                .fieldSearches()
                                .buildSelectQuery(furnitureCache.keySet(), FieldableType.FURNITURE);
                ArrayList<FurnitureDynamicField> dynamicFields = Lists.newArrayList();
                try {
                    FurnitureDynamicField.FurnitureDynamicFieldTempData data =
                            new FurnitureDynamicField.FurnitureDynamicFieldTempData();
                    while (fieldCursor.refresh()) {
                        data.id = fieldCursor.getLong(0);
                        data.furnitureId = fieldCursor.getNullableLong(1);
                        // Column 2 is not read. Column 3 holds the product sheet field id that the
                        // linking step below resolves.
                        data.dynamicFieldItemId =
                                fieldCursor.getNullableLong(3);
                        data.textValue = fieldCursor.findString(4);
                        data.numericValue = fieldCursor.findBigDecimal(5);

                        FurnitureDynamicField field = new FurnitureDynamicField(data);
                        for (Furniture furniture : furnitureCache.get(field.furnitureId()))
                            furniture.dynamicFields().add(field);
                        // Every field is also kept in one list so their product sheet fields can
                        // be resolved together after the cursor is finished.
                        dynamicFields.add(field);
                    }
                } finally {
                    fieldCursor.load();
                }
                ProductSheetFieldLoader fieldLoader = dynamicFieldHandler.factory.getProductSheetFields();
                if (!dynamicFields.isEmpty()) {
                    Set<Long> ids = Sets.newHashSet();
                    Map<Long, ProductSheetField> linkedItems = Maps.newHashMap();
                    for (FurnitureDynamicField dynamicField : dynamicFields) {
                        // Cache hits go straight into linkedItems, and only the missing ids are
                        // collected for one loadFields call.
                        ProductSheetField linkedItem =
                                fieldLoader.cache.getIfPresent(Long.valueOf(dynamicField.dynamicFieldId()));
                        if (linkedItem == null) ids.add(dynamicField.dynamicFieldId());
                        else linkedItems.put(dynamicField.dynamicFieldId(), linkedItem);
                    }
                    if (!ids.isEmpty())
                        fieldLoader.loadFields(linkedItems, Optional.absent(), ids);
                    // A field whose id is still absent from linkedItems after loading gets null as
                    // its linked item.
                    for (FurnitureDynamicField dynamicField : dynamicFields)
                        dynamicField.setLinkedItem(linkedItems.get(dynamicField.dynamicFieldId()));
                }
            }
            factory.getEcolixOptions().attachOptions(furnitures);
        }
        // Options are loaded whenever fillOptions is set, even when fillOther is not.
        if (level.fillOptions) factory.getOptions().loadOptions(furnitures);
    }

    /**
     * Int constants for the displayFilter argument. inSet treats SHOW_ALL as keep-everything and
     * any other value as displayable-only.
     */
    public static final class DisplayFilter {
        public static final int SHOW_ALL = 1, SHOW_DISPLAYABLE_ONLY = 2;
        private static final int[] VALUES = new int[]{SHOW_ALL, SHOW_DISPLAYABLE_ONLY};

        protected DisplayFilter() {
        }
    }

    /**
     * Int constants for openCursor's loadMode. The id-based and filtered streams pass FULL, and
     * displayableFurnitures passes LIGHT.
     */
    public static final class LoadMode {
        public static final int LIGHT = 1, FULL = 2;
        private static final int[] VALUES = new int[]{LIGHT, FULL};

        protected LoadMode() {
        }
    }

    /**
     * One link row: loadFurnitureLinks fills the constructor from columns 0 to 3 in the order id,
     * reference, name, position.
     */
    public static final class FurnitureLink {
        public final long furnitureId, position;
        public final String reference, name;

        public FurnitureLink(long furnitureId, String reference, String name, long position) {
            this.furnitureId = furnitureId;
            this.reference = reference;
            this.name = name;
            this.position = position;
        }
    }

    /**
     * Filled by loadFurnitureLinks: primary from the name and reference query, secondary from the
     * theme query, and filtered from the join rows whose id also came back from the known-ids
     * join.
     */
    public static final class FurnitureLinks {
        public final List<FurnitureLink> primary = Lists.newArrayList(), secondary = Lists.newArrayList(), filtered = Lists.newArrayList();
    }
}
