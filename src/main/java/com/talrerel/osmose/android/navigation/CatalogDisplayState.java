/*
 * Describes one catalog screen as a navigation stack item: the catalog, company, category,
 * collection, selected configuration, search query and parametric setup it shows, and in which
 * DisplayMode. The main constructor stores these and derives a DisplayType from the mode, from the
 * category's children and from whether the data layer version has main categories; every other
 * constructor and factory ends in it. The static factories build states for deep links, startup,
 * parametric entry, configuration editing, replacement and collection browsing. Equality and
 * hashing use only category, mode, catalog, company and selected configuration, and
 * NavigationStack uses that equality to find an item already on the stack.
 */
package com.talrerel.osmose.android.navigation;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.FCollection;
import com.talrerel.osmose.core.model.objects.server.ParametricConfiguration;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Single;

public class CatalogDisplayState implements NavigationStack.StackItem {
    public final Optional<Category> category;
    public final Optional<FCollection> collection;
    /**
     * Pairs an id with the configuration when it is already loaded. The factories below use the
     * furniture id, while the datasheet constructor stores only the id with an absent
     * configuration.
     */
    public final Optional<Pair<Long, Optional<Configuration>>> selectedConfiguration;
    public final Optional<String> searchQuery;
    public final DisplayMode displayMode;
    public final Optional<ParametricConfiguration> parametricConfiguration;
    public final Optional<CatalogAction> action;
    public final Catalog catalog;
    public final Company company;
    public final DisplayType displayType;
    /**
     * Mutable and left out of equals and hashCode, so changing it never changes the item's
     * identity on the stack.
     */
    public Optional<Integer> position = Optional.absent();

    public CatalogDisplayState(final Catalog c, final Company company, final Optional<Category> category,
                               final Optional<FCollection> collection, final Optional<Pair<Long, Optional<Configuration>>> configuration, final DisplayMode d, final Optional<String> search,
                               final Optional<ParametricConfiguration> parametricConfiguration, final Optional<CatalogAction> action) {
        this.category = category;
        this.collection = collection;
        selectedConfiguration = configuration;
        searchQuery = search;
        displayMode = d;
        this.parametricConfiguration = parametricConfiguration;
        this.action = action;

        catalog = c;
        this.company = company;

        // Read on every construction; for root screens it chooses between MAIN_CATEGORIES and
        // CATEGORIES.
        final boolean isVersionWithMainCategories = DataLayerFactory.version().hasMainCategories();
        switch (d) {
            case CATALOGS:
            case CATALOGS_FOR_SEARCH:
                displayType = DisplayType.CATALOGS;
                break;
            case DIRECT_CHILDREN:
                // -1 stands for no category, meaning the catalog root.
                final long categoryId = category.isPresent() ? category.get().id() : -1;
                // Example: DIRECT_CHILDREN with no category gives MAIN_CATEGORIES on a
                // main-category version and CATEGORIES otherwise. A category without child items
                // gives CATEGORIES, and one with child items gives FURNITURES.
                if (categoryId == -1)
                    displayType = isVersionWithMainCategories ? DisplayType.MAIN_CATEGORIES : DisplayType.CATEGORIES;
                else if (!category.get().hasChildItems())
                    displayType = DisplayType.CATEGORIES;
                else
                    displayType = DisplayType.FURNITURES;
                break;
            case ALL_CHILDREN:
            case SEARCH_RESULTS:
            case COLLECTION:
            case COLLECTION_FOR_REPLACEMENT:
                displayType = DisplayType.FURNITURES;
                break;
            case SPRINGBOARD:
                displayType = isVersionWithMainCategories ? DisplayType.MAIN_CATEGORIES : DisplayType.CATEGORIES;
                break;
            case DATASHEET:
                displayType = DisplayType.CONFIGURATION;
                break;
            case PARAMETRIC_ITEM_COUNT:
            case PARAMETRIC_DIMENSIONS:
                displayType = DisplayType.OTHER;
                break;
            default:
                // Each current DisplayMode constant has a case above, so this throws only for a
                // constant added without one.
                throw new IllegalArgumentException("Unsupported display mode");
        }
    }

    public CatalogDisplayState(final Catalog c, final Company company, final DisplayMode d) {
        this(c, company, Optional.absent(), d);
    }

    public CatalogDisplayState(final Catalog c, final Company company, final Optional<Category> category, final DisplayMode d) {
        this(c, company, category, Optional.absent(), Optional.absent(), d, Optional.absent(), Optional.absent(), Optional.absent());
    }

    /**
     * Opens the datasheet of a configuration known only by its id, keeping the search query.
     */
    public CatalogDisplayState(final Catalog c, final Company company, final long configurationId,
                               final Optional<String> search) {
        this(c,
                company,
                Optional.absent(),
                Optional.absent(),
                Optional.of(new Pair<Long, Optional<Configuration>>(configurationId, Optional.<Configuration>absent())),
                DisplayMode.DATASHEET,
                search, Optional.<ParametricConfiguration>absent(),
                Optional.<CatalogAction>absent()
        );
    }

    /**
     * Copies every field of from except position, and switches to the new mode; the display type
     * is recomputed for that mode.
     */
    public CatalogDisplayState(final CatalogDisplayState from, final DisplayMode displayMode) {
        this(from.catalog,
                from.company,
                from.category,
                from.collection,
                from.selectedConfiguration,
                displayMode,
                from.searchQuery,
                from.parametricConfiguration,
                from.action);
    }

    /**
     * Looks the category up on the io scheduler and delivers the result on the main thread. An
     * unknown id makes the Single fail with an IllegalArgumentException carrying the localized
     * message.
     */
    public static Single<CatalogDisplayState> fromDeepLink(final Context context, final long categoryId) {
        return Single.just(Long.valueOf(categoryId))
                .map(id -> Optional.fromNullable(Repositories.categories().findById(categoryId)))
                .map(category -> {
                    if (!category.isPresent()) {
                        throw new IllegalArgumentException(context.getString(R.string.error_deep_linking_unknown_category));
                    }
                    return CatalogDisplayState.forCategory(category.get());
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Parametric entry-point categories open the parametric dimensions step; other categories open
     * their direct children in the category's own catalog.
     */
    public static CatalogDisplayState forCategory(final Category category) {
        final Company company = Repositories.companies().findByCategory(category);

        return category.isParametricEntryPoint() ? CatalogDisplayState.forParametric(company, category)
                : new CatalogDisplayState(category.catalog(), company, Optional.of(category), DisplayMode.DIRECT_CHILDREN);
    }

    /**
     * Picks the first screen. It uses a springboard when the use_springboard resource is true and
     * either the version has main categories or a default catalog exists. Otherwise it uses the
     * main-category root when the version has main categories, and otherwise the catalog list with
     * a null catalog and company.
     */
    public static CatalogDisplayState forStartup(final Context c) {
        final Resources r = c.getResources();
        boolean useSpringboard = r.getBoolean(R.bool.use_springboard);
        final boolean isVersionWithMainCategories = DataLayerFactory.version().hasMainCategories();

        Catalog defaultCatalog = null;
        Company defaultCompany = null;

        // Without main categories a springboard needs a default catalog; if none is found, the
        // springboard is dropped and the later branches decide.
        if (useSpringboard && !isVersionWithMainCategories) {
            defaultCatalog = DataLayerFactory.catalogs().getCatalog(true);
            useSpringboard = defaultCatalog != null;
            if (defaultCatalog != null) {
                defaultCompany = Repositories.companies().findByCatalog(defaultCatalog);
            }
        }

        CatalogDisplayState state;

        if (useSpringboard) {
            Optional<Category> defaultSearchCategory = Optional.absent();
            // Only on versions without main categories does the catalog's primary binding become
            // the springboard's category.
            if (!isVersionWithMainCategories) {
                if (defaultCatalog.hasPrimaryBinding())
                    defaultSearchCategory = Optional.of(Repositories.categories().findById(defaultCatalog.primaryBinding()));
            }

            // Reached only on main-category versions, where no catalog was loaded above; the
            // company is then looked up for the chosen catalog.
            if (defaultCatalog == null) {
                if (defaultSearchCategory.isPresent()) {
                    defaultCatalog = defaultSearchCategory.get().catalog();
                } else {
                    defaultCatalog = DataLayerFactory.catalogs().getCatalog(false);
                }
                defaultCompany = Repositories.companies().findByCatalog(defaultCatalog);
            }

            state = new CatalogDisplayState(defaultCatalog, defaultCompany, defaultSearchCategory, DisplayMode.SPRINGBOARD);
        } else if (isVersionWithMainCategories) {
            defaultCatalog = DataLayerFactory.catalogs().getCatalog(true);
            defaultCompany = Repositories.companies().findByCatalog(defaultCatalog);

            state = new CatalogDisplayState(defaultCatalog, defaultCompany, DisplayMode.DIRECT_CHILDREN);
        } else {
            state = new CatalogDisplayState(null, null, DisplayMode.CATALOGS);
        }

        return state;
    }

    /**
     * Starts the parametric flow at the dimensions step, with the catalog's parametric
     * configuration and DISPLAY_CATEGORY as the action.
     */
    public static CatalogDisplayState forParametric(final Company company, final Category category) {
        return new CatalogDisplayState(
                category.catalog(),
                company,
                Optional.of(category),
                Optional.absent(),
                Optional.absent(),
                DisplayMode.PARAMETRIC_DIMENSIONS,
                Optional.absent(),
                Optional.of(category.catalog().parametricConfiguration()),
                Optional.of(CatalogAction.DISPLAY_CATEGORY)
        );
    }

    /**
     * Opens the dimensions step for an existing configuration. The parametric setup comes from the
     * configuration's furniture rather than from the catalog.
     */
    public static CatalogDisplayState forConfiguration(final Catalog catalog, final Company company, final Configuration configuration,
                                                      final CatalogAction action) {
        return new CatalogDisplayState(
                catalog,
                company,
                Optional.absent(),
                Optional.absent(),
                Optional.of(new Pair<Long, Optional<Configuration>>(configuration.furniture().id(), Optional.of(configuration))
                ),
                DisplayMode.PARAMETRIC_DIMENSIONS,
                Optional.absent(),
                Optional.of(configuration.furniture().parametricConfiguration()),
                Optional.of(action)
        );
    }

    /**
     * Shows the furniture's collection with the configuration kept selected; catalog and company
     * come from that furniture.
     */
    public static CatalogDisplayState forReplacement(final Configuration configuration) {
        final Pair<Long, Optional<Configuration>> selected = new Pair<Long, Optional<Configuration>>(configuration
                .furniture().id(), Optional.of(configuration));
        final Company company = Repositories.companies().findByCatalog(configuration.furniture().catalog());

        return new CatalogDisplayState(
                configuration.furniture().catalog(),
                company,
                Optional.<Category>absent(),
                configuration.furniture().collection(),
                Optional.of(selected),
                DisplayMode.COLLECTION_FOR_REPLACEMENT,
                Optional.<String>absent(),
                Optional.<ParametricConfiguration>absent(),
                Optional.<CatalogAction>absent()
        );
    }

    /**
     * Same as forReplacement except for the COLLECTION mode.
     */
    public static CatalogDisplayState forCollection(final Configuration configuration) {
        final Pair<Long, Optional<Configuration>> selected = new Pair<Long, Optional<Configuration>>(configuration
                .furniture().id(), Optional.of(configuration));
        final Company company = Repositories.companies().findByCatalog(configuration.furniture().catalog());

        return new CatalogDisplayState(
                configuration.furniture().catalog(),
                company,
                Optional.<Category>absent(),
                configuration.furniture().collection(),
                Optional.of(selected),
                DisplayMode.COLLECTION,
                Optional.<String>absent(),
                Optional.<ParametricConfiguration>absent(),
                Optional.<CatalogAction>absent()
        );
    }

    /**
     * Absent both when nothing is selected and when only an id is known, as in the datasheet
     * state.
     */
    public final Optional<Configuration> getConfiguration() {
        return selectedConfiguration.isPresent() ? selectedConfiguration.get().second
                : Optional.<Configuration>absent();
    }

    @Override
    public final boolean isCatalogs() {
        return displayType.equals(DisplayType.CATALOGS);
    }

    /**
     * Requires the exact class. Search query, collection, parametric configuration, action and
     * position are not compared, so states differing only in those count as the same stack item.
     */
    @Override
    public boolean equals(final Object object) {
        boolean eq = false;

        if (object != null && object.getClass() == CatalogDisplayState.class) {
            final CatalogDisplayState other = (CatalogDisplayState) object;
            eq = ObjectUtils.equal((Object) category, (Object) other.category) && ObjectUtils.equal((Object) displayMode, (Object) other.displayMode)
                    && ObjectUtils.equal((Object) catalog, (Object) other.catalog) && ObjectUtils.equal(company, other.company)
                    && ObjectUtils.equal((Object) selectedConfiguration, (Object) other.selectedConfiguration);
        }

        return eq;
    }

    @Override
    public int hashCode() {
        // Chains the same five fields that equals compares, so equal states hash alike.
        int hash = ObjectUtils.hash(0, category);
        hash = ObjectUtils.hash(hash, selectedConfiguration);
        hash = ObjectUtils.hash(hash, displayMode);
        hash = ObjectUtils.hash(hash, catalog);
        return ObjectUtils.hash(hash, company);
    }

    /**
     * The main constructor maps each mode to a DisplayType; DIRECT_CHILDREN is the only mode whose
     * type depends on the category.
     */
    public enum DisplayMode {
        ALL_CHILDREN,
        CATALOGS,
        CATALOGS_FOR_SEARCH,
        COLLECTION,
        COLLECTION_FOR_REPLACEMENT,
        DIRECT_CHILDREN,
        DATASHEET,
        PARAMETRIC_DIMENSIONS, PARAMETRIC_ITEM_COUNT, SEARCH_RESULTS,
        SPRINGBOARD
    }

    public enum DisplayType {
        CATALOGS, CATEGORIES, CONFIGURATION, FURNITURES, MAIN_CATEGORIES, OTHER
    }

    public enum CatalogAction {
        ADD_TO_CART, DISPLAY_CATEGORY, VISUALIZE
    }
}
