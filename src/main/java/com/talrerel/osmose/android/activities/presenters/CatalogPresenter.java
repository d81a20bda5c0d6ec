/*
 * Drives the catalog browser by turning catalog, category, search and furniture actions into
 * CatalogDisplayState items. These are pushed onto the CatalogNavigationFragment kept in uiState
 * or, on home screens, passed to a new CatalogActivity. keyPrefix, a ScreenDestination value,
 * picks the display mode, the matching datasheet screen and which buttons show. Cart additions and
 * visualization both go through loadConfiguration, which sends parametric furniture to a
 * parametric state unless usable parametric values exist. The parametric controller's host is set
 * in attach and cleared in onStop, where every subscription in the shared disposables map is
 * disposed.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.mvp.screens.BaseFragmentContract;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.catalog.display.CatalogView.FurnitureSearchFactory;
import com.talrerel.osmose.android.catalog.display.ParametricState;
import com.talrerel.osmose.android.catalog.display.ParametricState.ParametricValues;
import com.talrerel.osmose.android.fragments.catalog.display.ResetListener;
import com.talrerel.osmose.android.fragments.catalog.display.SearchResultsListener;
import com.talrerel.osmose.android.catalog.listeners.ConfigurationView;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.navigation.CatalogDisplayState.CatalogAction;
import com.talrerel.osmose.android.navigation.CatalogNavigationFragment;
import com.talrerel.osmose.android.navigation.NavigationStack;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.UrlOpener;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loader.ConfigurationLoader;
import com.talrerel.osmose.core.loader.ConfiguratorOpener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.ProjectState.LoadMode;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.util.callback.ListCallback;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Set;

import static com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination.CATALOG_IN_ACTIVITY;
import static com.talrerel.osmose.android.catalog.display.CatalogView.DisplayMode.DRAWER;
import static com.talrerel.osmose.android.catalog.display.CatalogView.DisplayMode.FULLSCREEN;
import static com.talrerel.osmose.android.catalog.display.CatalogView.DisplayMode.HOME;
import static com.talrerel.osmose.android.catalog.display.CatalogView.DisplayMode.VISUALIZATION;
import static com.talrerel.osmose.android.catalog.display.CatalogView.NavigationAction.BACK;
import static com.talrerel.osmose.android.catalog.display.CatalogView.NavigationAction.SEARCH;
import static com.talrerel.osmose.android.catalog.display.CatalogView.NavigationAction.SEE_ALL;
import static com.talrerel.osmose.android.catalog.display.ParametricState.ParametricValues.CountKey.ITEM_COUNT;
import static com.talrerel.osmose.android.catalog.display.ParametricState.ParametricValues.DimensionKey.DEPTH;
import static com.talrerel.osmose.android.catalog.display.ParametricState.ParametricValues.DimensionKey.HEIGHT;
import static com.talrerel.osmose.android.catalog.display.ParametricState.ParametricValues.DimensionKey.WIDTH;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.CatalogAction.ADD_TO_CART;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.CatalogAction.VISUALIZE;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayMode.ALL_CHILDREN;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayMode.CATALOGS_FOR_SEARCH;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayMode.COLLECTION_FOR_REPLACEMENT;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayMode.DIRECT_CHILDREN;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayMode.PARAMETRIC_DIMENSIONS;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayMode.PARAMETRIC_ITEM_COUNT;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayMode.SEARCH_RESULTS;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayType.CATEGORIES;
import static com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayType.FURNITURES;
import static com.talrerel.osmose.core.analytics.AppSettings.Section.BOOKMARKS;
import static com.talrerel.osmose.core.cache.ProjectState.LoadMode.ADD_CONFIGURATIONS;
import static com.talrerel.osmose.core.cache.ProjectState.LoadMode.CLEAN_LOAD_CONFIG;
import static com.talrerel.osmose.core.cache.ProjectState.LoadMode.REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS;
import static com.talrerel.osmose.core.cache.ProjectState.LoadMode.REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS;
import static com.talrerel.osmose.core.report.ReportBuilder.warning;
import static com.talrerel.osmose.core.model.enums.project.EnvironmentType.SERVER_CAPTURE;

/**
 * Presenter of the catalog browser : navigation between catalogs, categories and furnitures,
 * bookmarks, cart and visualization.
 */
public final class CatalogPresenter extends BaseController<CatalogDisplayState, CatalogView.NavigationAction> implements CatalogView {

    /**
     * Listeners registered through {@link #addListener(Object)}.
     */
    private final ListenerSets listeners = new ListenerSets();

    /**
     * Holds the listeners added by addListener and removed by removeListener. Being sets, registering the
     * same listener twice keeps one entry, so it is notified once.
     */
    private static final class ListenerSets {
        /**
         * The references to all the listeners to notify when new search results are available.
         */
        private final Set<SearchResultsListener> searchResultsListeners = Sets.newHashSet();

        /**
         * The references to all the listeners to notify when a reset happens.
         */
        private final Set<ResetListener> resetListeners = Sets.newHashSet();
    }

    /**
     * Parametric state is wrapped into a separate instance that the presenter delegates some
     * responsibility to.
     */
    private final CatalogParametricController parametric = new CatalogParametricController();

    /**
     * Loadings, bookmark toggles and openings started by this presenter.
     */
    private final DisposableMap disposables = new DisposableMap();

    // ---
    // --- Presenter lifecycle
    // ---

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void attach(final CatalogActivityHost host) {
        // The parametric controller holds a host reference only between attach and onStop, where
        // it is set back to null.
        super.attach(host);

        //Update parametric state holder with latest presenter
        parametric.host = this;
    }

    /**
     * Only the parametric values are written here; onRestore reads the same values back through
     * the parametric controller.
     */
    @Override
    public final void onSave(final Bundle out) {
        //Save parametric state
        parametric.saveState(out);
    }

    @Override
    public final void onRestore(final Bundle bundle) {
        //Restore parametric state
        parametric.restoreState(bundle);
    }

    @Override
    public final void onStop() {
        // Disposes every subscription stored in disposables, whether from loadConfiguration,
        // bookmark toggles, cart additions or configurator openings, and detaches the parametric
        // controller.
        super.onStop();
        parametric.host = null;
        disposables.disposeAll();
    }

    // ---
    // --- Navigation
    // ---

    @Override
    protected final void onStackChanged(final ArrayList<CatalogDisplayState> items) {
        // Scans the whole stack, not just the top, so the parametric values survive while any
        // PARAMETRIC_DIMENSIONS state remains. For example, [catalog, dimensions, results] keeps
        // them, but popping back to [catalog] clears them; a PARAMETRIC_ITEM_COUNT state alone
        // does not keep them.
        super.onStackChanged(items);
        boolean needsReset = true;

        //Check if we are still in parametric navigation
        for (final CatalogDisplayState state : items) {
            if (state.displayMode.equals(PARAMETRIC_DIMENSIONS)) {
                //If we found a parametric state we still are in parametric navigation,
                //no need to reset
                needsReset = false;
                break;
            }
        }

        //If parametric state doesn't appear anymore in navigation stack we reset it
        if (needsReset) {
            // Clears the controller's values object in place rather than replacing it; with both
            // maps empty, getParametricInformation then returns absent.
            final ParametricValues values = parametric.getState();
            values.modified = false;
            values.dimensions.clear();
            values.counts.clear();
        }
    }

    @Override
    final void updateButtons(final NavigationStack.StackItem item) {
        // Works only while active. catalogMenus is true for the direct-children category listing.
        // SEARCH shows only when the data layer enables search for this catalog (a null catalog
        // becomes an absent Optional), the display mode allows it for this state, and the state
        // lists furnitures or catalog menus. SEARCH is highlighted while search results are shown,
        // and SEE_ALL needs catalog menus plus the mode's flag.
        final CatalogDisplayState state = (CatalogDisplayState) item;
        if (isActive()) {
            final boolean catalogMenus =
                    state.displayMode == DIRECT_CHILDREN && state.displayType == CATEGORIES;
            ((FurnitureSearchFactory) uiState).actions.setVisible(BACK, getDisplayMode().displayBackButton);
            ((FurnitureSearchFactory) uiState).actions.setVisible(
                    SEARCH,
                    DataLayerFactory.catalogs().isSearchEnabled(Optional.fromNullable(state.catalog))
                            && getDisplayMode().displaySearchButton(activity, state)
                            && (state.displayType == FURNITURES || catalogMenus)
            );
            ((FurnitureSearchFactory) uiState).actions.setActivated(SEARCH, state.displayMode == SEARCH_RESULTS);
            ((FurnitureSearchFactory) uiState).actions.setVisible(SEE_ALL, getDisplayMode().displaySeeAllButton && catalogMenus);
        }
    }

    @Override
    public final void onStopScreen() {
        super.onStopScreen();
    }

    /**
     * Creates the navigation fragment that the show, open and load methods push to and read top()
     * from. This presenter fills two constructor parameters, and keyPrefix is passed along with
     * the container id.
     */
    @Override
    final void onCreateFragment(final Bundle savedInstanceState) {
        ((FurnitureSearchFactory) uiState).navigationFragment = new CatalogNavigationFragment(savedInstanceState,
                ((FurnitureSearchFactory) uiState).containerId, this, this, keyPrefix);
    }

    /**
     * Default constructor.
     *
     * @param destination Context for this presenter screen.
     */
    public CatalogPresenter(final ScreenDestination destination) {
        super(destination);
    }

    @Override
    public final FurnitureSearchFactory getSearchFactory() {
        return (FurnitureSearchFactory) uiState;
    }

    /**
     * Returns a FurnitureSearchFactory, the type that every uiState cast in this class expects.
     */
    @Override
    final BaseFragmentContract.State<CatalogDisplayState, CatalogView.NavigationAction, FurnitureSearch> createState() {
        return new FurnitureSearchFactory();
    }

    /**
     * An object implementing both interfaces is stored in both sets. Every object, matching or
     * not, is also handed to the base controller.
     */
    @Override
    public final void addListener(final Object o) {
        //Store listeners
        if (o instanceof SearchResultsListener) {
            listeners.searchResultsListeners.add((SearchResultsListener) o);
        }
        if (o instanceof ResetListener) {
            listeners.resetListeners.add((ResetListener) o);
        }
        super.addListener(o);
    }

    @Override
    public final void removeListener(final Object o) {
        //Clear listeners
        listeners.searchResultsListeners.remove(o);
        listeners.resetListeners.remove(o);
        super.removeListener(o);
    }

    /**
     * Maps each catalog destination to the datasheet screen of the same container, for example
     * CATALOG_IN_DRAWER to DATASHEET_IN_DRAWER. Home destinations, CATALOG_IN_ACTIVITY is handled,
     * but any value not listed throws IllegalArgumentException.
     */
    @Override
    public final ConfigurationView getConfigurationView() {
        final ScreenDestination target;
        switch (keyPrefix) {
            case CATALOG_IN_ACTIVITY:
                target = ScreenDestination.DATASHEET_IN_ACTIVITY;
                break;

            case CATALOG_IN_DRAWER:
                target = ScreenDestination.DATASHEET_IN_DRAWER;
                break;

            case CATALOG_IN_VISUALIZATION:
                target = ScreenDestination.DATASHEET_IN_VISUALIZATION;
                break;

            case CATALOG_REPLACEMENT_IN_VISUALIZATION:
                target = ScreenDestination.DATASHEET_REPLACEMENT_IN_VISUALIZATION;
                break;

            case CATALOG_SEARCH_IN_DRAWER:
                target = ScreenDestination.DATASHEET_SEARCH_IN_DRAWER;
                break;

            default:
                throw new IllegalArgumentException("Unsuported instance key : " + keyPrefix);
        }
        // The screen is cast to ConfigurationView, so a screen of another type at that destination
        // would throw ClassCastException.
        return (ConfigurationView) activity.getScreen(target);
    }

    @Override
    public final ParametricState getParametricState() {
        return parametric;
    }

    @Override
    public final Optional<ParametricInformation> getParametricInformation() {
        // Present only when at least one dimension or count has been entered and the values are
        // complete. For example, right after onStackChanged clears both maps the result is absent.
        // The exported fields are depth, height and width as floats, plus the item count.
        final ParametricValues values = parametric.state;
        if ((!values.dimensions.isEmpty() || !values.counts.isEmpty()) && values.isComplete()) {
            final ParametricValues exported = parametric.state;
            if (!exported.isComplete()) {
                throw new IllegalStateException("Parametric information is not sufficient to be exported");
            }
            return Optional.of(
                    new ParametricInformation(
                            exported.getDimension(DEPTH).get().floatValue(),
                            exported.getDimension(HEIGHT).get().floatValue(),
                            exported.getDimension(WIDTH).get().floatValue(),
                            exported.getCount(ITEM_COUNT).get()
            ));
        } else {
            return Optional.absent();
        }
    }

    /**
     * Notifies every ResetListener registered through addListener. The parametric values are not
     * touched here.
     */
    @Override
    public final void reset() {
        for (final ResetListener listener : listeners.resetListeners) {
            listener.reset();
        }
    }

    @Override
    public final boolean isSearchVisible() {
        // A null top, as with an empty stack, counts as not visible; otherwise only a
        // CATALOGS_FOR_SEARCH state on top counts.
        final CatalogDisplayState state = ((FurnitureSearchFactory) uiState).navigationFragment.top();
        return state != null && state.displayMode.equals(CATALOGS_FOR_SEARCH);
    }

    @Override
    public final CatalogView.DisplayMode getDisplayMode() {
        // DRAWER, HOME and VISUALIZATION each cover two destinations. Every other destination,
        // CATALOG_IN_ACTIVITY included, falls through to FULLSCREEN.
        switch (keyPrefix) {
            case CATALOG_IN_DRAWER:
            case CATALOG_SEARCH_IN_DRAWER:
                return DRAWER;

            case CATALOG_IN_HOME_PRIMARY:
            case CATALOG_IN_HOME_SECONDARY:
                return HOME;

            case CATALOG_IN_VISUALIZATION:
            case CATALOG_REPLACEMENT_IN_VISUALIZATION:
                return VISUALIZATION;

            default:
                return FULLSCREEN;
        }
    }

    @Override
    public final void showCatalog(final Catalog catalog) {
        // Checks only that the activity is not finishing, with no isActive test. A catalog whose
        // company cannot be found is reported as a warning and not opened.
        if (!activity.isFinishing()) {
            final Company company = Repositories.companies().findByCatalog(catalog);
            if (company == null) {
                activity.onReport(
                        warning(
                                new NullPointerException("Cannot find company of catalog !")
                        )
                                .withCatalog(catalog)
                                .withMessage(readString(R.string.error_catalog))
                                .report
                );
            } else {
                // Opening a catalog while the catalogs-for-search list is on top goes straight to
                // search results in that catalog; otherwise it goes to the catalog's direct
                // children.
                final CatalogDisplayState.DisplayMode searchMode = isSearchVisible() ? SEARCH_RESULTS : DIRECT_CHILDREN;
                final CatalogDisplayState state = new CatalogDisplayState(catalog, company, searchMode);
                // In HOME mode the state starts a new CatalogActivity instead of being pushed onto
                // this screen's stack. showInCategory and show make the same choice.
                if (getDisplayMode() == CatalogView.DisplayMode.HOME) {
                    CatalogActivity.start(activity, state);
                } else {
                    ((FurnitureSearchFactory) uiState).navigationFragment.push(state, false, false);
                }
            }
        }
    }

    /**
     * When a category is given and the parent lacks a catalog or a company, both are
     * looked up from the category id. Parametric entry-point categories open a parametric state
     * instead of their children.
     */
    @Override
    public final void showInCategory(final CatalogDisplayState parent, final Optional<Category> category) {
        if (isActive() && !activity.isFinishing()) {
            Catalog catalog = parent.catalog;
            Company company = parent.company;
            // The parent's catalog and company are kept when both are set. If either is missing
            // and a category is given, both are replaced by the category's catalog and that
            // catalog's company.
            if (category.isPresent() && (catalog == null || company == null)) {
                catalog = category.get().catalog();
                company = Repositories.companies().findByCatalog(catalog);
            }
            // With no category and a missing catalog or company, or with a category whose catalog
            // has no company, a warning is reported and nothing is pushed.
            if (catalog == null || company == null) {
                activity.onReport(
                        warning(new IllegalArgumentException(readString(R.string.error_catalog))).report
                );
            } else {
                final CatalogDisplayState child;
                if (category.isPresent() && category.get().isParametricEntryPoint()) {
                    child = CatalogDisplayState.forParametric(company, category.get());
                } else {
                    // An absent category is passed through unchanged into a DIRECT_CHILDREN state.
                    child = new CatalogDisplayState(catalog, company, category, DIRECT_CHILDREN);
                }
                if (getDisplayMode() == CatalogView.DisplayMode.HOME) {
                    CatalogActivity.start(activity, child);
                } else {
                    ((FurnitureSearchFactory) uiState).navigationFragment.push(child, false, false);
                }
            }
        }
    }

    @Override
    public final void show(final CatalogDisplayState category) {
        if (isActive() && !activity.isFinishing()) {
            // Builds an ALL_CHILDREN copy of the given state and opens it the same way
            // showInCategory opens its child.
            final CatalogDisplayState child = new CatalogDisplayState(category, ALL_CHILDREN);
            if (getDisplayMode() == CatalogView.DisplayMode.HOME) {
                CatalogActivity.start(activity, child);
            } else {
                ((FurnitureSearchFactory) uiState).navigationFragment.push(child, false, false);
            }
        }
    }

    @Override
    public final void showSearchResults(final CatalogDisplayState searchState) {
        if (isActive() && !activity.isFinishing()) {
            // When the given state already shows search results, the stack is left as is and each
            // registered SearchResultsListener is refreshed. Otherwise a SEARCH_RESULTS copy is
            // pushed, so repeated searches from a results screen do not stack up extra results
            // states.
            if (searchState.displayMode == SEARCH_RESULTS) {
                for (final SearchResultsListener listener : listeners.searchResultsListeners) {
                    listener.refresh();
                }
            } else {
                ((FurnitureSearchFactory) uiState).navigationFragment.push(
                        new CatalogDisplayState(searchState, SEARCH_RESULTS),
                        false,
                        false
                );
            }
        }
    }

    @Override
    public final void openCatalog(final Furniture furniture) {
        if (isActive() && !activity.isFinishing()) {
            final CatalogDisplayState top = ((FurnitureSearchFactory) uiState).navigationFragment.top();
            // The furniture state reuses the top state's catalog and company and takes the
            // furniture id with no category.
            final CatalogDisplayState furnitureState = new CatalogDisplayState(top.catalog, top.company, furniture.id(), Optional.absent());
            // The test is the reverse of the show methods: only a CATALOG_IN_ACTIVITY screen
            // pushes in place, and every other destination starts CatalogActivity.
            if (keyPrefix != CATALOG_IN_ACTIVITY) {
                CatalogActivity.start(activity, furnitureState);
            } else {
                ((FurnitureSearchFactory) uiState).navigationFragment.push(furnitureState, false, false);
            }
        }
    }

    /**
     * Walks from the top down and stops at the first state that is neither PARAMETRIC_DIMENSIONS
     * nor PARAMETRIC_ITEM_COUNT. For example, [catalog, results, dimensions, count] returns
     * results. If every state is parametric the bottom one is returned, and an empty list gives
     * null, which becomes an absent Optional in the caller.
     */
    private CatalogDisplayState getLast(final ArrayList<CatalogDisplayState> stateList) {
        //Search latest non parametric state, from the top of the stack
        CatalogDisplayState previous = null;
        for (int i = stateList.size() - 1; i >= 0; i--) {
            previous = stateList.get(i);

            if (previous.displayMode != PARAMETRIC_DIMENSIONS && previous.displayMode != PARAMETRIC_ITEM_COUNT) {
                break;
            }
        }
        return previous;
    }

    // ---
    // --- View delegate
    // ---

    @Override
    public final void onFurnitureSelected(final Furniture furniture, final boolean selected) {
        //If furniture is selected fetch last non parametric state to go back to after adding to cart
        final Optional<CatalogDisplayState> previousState;
        if (selected) {
            final ArrayList<CatalogDisplayState> stateList = ((FurnitureSearchFactory) uiState).navigationFragment.items;
            previousState = Optional.fromNullable(getLast(stateList));
        } else {
            previousState = Optional.absent();
        }
        // selected is passed as shouldReplaceConfigurations. When parametric values were modified,
        // a deselected parametric furniture is routed to a parametric ADD_TO_CART state instead of
        // the cart.
        loadConfiguration(
                furniture.id(),
                selected,
                configuration -> {
                    // The cart addition reads getParametricInformation again when the
                    // configuration arrives. The remembered non-parametric state is then pushed,
                    // which leads back past any parametric screens.
                    CartResources.addToCart(disposables, activity, activity, furniture.id(), getParametricInformation());
                    if (previousState.isPresent()) {
                        ((FurnitureSearchFactory) uiState).navigationFragment.push(previousState.get(), false, false);
                    }
                },
                ADD_TO_CART
        );
    }

    @Override
    public final void onFurnitureOpened(final Furniture furniture) {
        // Toggles the furniture's bookmark through Bookmarks. The callback's boolean is true when
        // the furniture ended up bookmarked and chooses between the added and removed messages.
        Bookmarks.toggleBookmark(
                furniture,
                disposables,
                b -> {
                    activity.setFilters(new AppSettings.Section[]{BOOKMARKS});
                    // The crouton button uses BookmarkClickListener, which clears croutons and
                    // switches the list to bookmarks.
                    final CroutonBuilder bar = new CroutonBuilder()
                            .setButton(
                                    readString(R.string.crouton_button_bookmarks),
                                    BookmarkClickListener.create(CatalogPresenter.this)
                            );
                    final CroutonBuilder message;
                    if (b) {
                        message = bar.setMessage(readString(R.string.added_to_bookmarks));
                    } else {
                        message = bar.setMessage(readString(R.string.removed_from_bookmarks));
                    }
                    activity.showCrouton(message.config);
                    activity.setFilters(new AppSettings.Section[]{BOOKMARKS});
                },
                error -> activity.onReport(
                        warning(error).withFurniture(furniture).report
                )
        );
    }

    @Override
    public final void onFurnitureToggled(final Furniture furniture, final boolean shouldVisualize) {
        // Shared by the replacement path and the single-opening path, so errors from either are
        // reported with the furniture attached.
        final Consumer<Throwable> onError = throwable -> activity.onReport(warning(throwable).withFurniture(furniture).report);
        // shouldVisualize allows modified parametric values to be used. A parametric furniture
        // that is diverted instead carries VISUALIZE as the action of its parametric state.
        loadConfiguration(
                furniture.id(),
                shouldVisualize,
                configuration -> {
                    // shall becomes false once a replacement is attempted, even if the replacement
                    // then fails because the configurator is not ready, so the single opening
                    // below is skipped in that case too.
                    boolean shall = true;

                    final CatalogDisplayState currentTop = ((FurnitureSearchFactory) uiState).navigationFragment.top();
                    // Replacement applies only in visualization mode, while a
                    // COLLECTION_FOR_REPLACEMENT state with a selected configuration is on top.
                    if (getDisplayMode().equals(VISUALIZATION)
                            && currentTop.displayMode.equals(COLLECTION_FOR_REPLACEMENT)) {
                        final Optional<Configuration> selectedConfigurationOptional = currentTop.getConfiguration();
                        if (selectedConfigurationOptional.isPresent()) {
                            shall = false;

                            //Update visualization top
                            currentTop.selectedConfiguration.get().first = configuration.furniture().id();
                            currentTop.selectedConfiguration.get().second = Optional.of(configuration);

                            final DisposableMap disposables = CatalogPresenter.this.disposables;
                            final Configuration selectedConfiguration = selectedConfigurationOptional.get();
                            final Optional<ScrollCallback> e = Optional.absent();
                            // Replacement requires the pricing service to be resumed. Otherwise an
                            // IllegalStateException goes to onError, and any exception onError
                            // throws is wrapped in RuntimeException because Consumer.accept
                            // declares Exception.
                            if (AppController.getPricingService().isResumed()) {
                                //Copy structural elements : transformations
                                LoadMode loadMode = REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS;
                                // Transformations carry over only when both configurations have
                                // the same transformationFlag and an equal support, and the load
                                // mode records which case applied. For example, the same flag with
                                // different supports uses
                                // REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS.
                                if (configuration.structure().transformationFlag()
                                        == selectedConfiguration.structure().transformationFlag()
                                        && configuration.structure().support().equals(selectedConfiguration.structure().support())) {
                                    configuration.setTransformations(selectedConfiguration.transformations());
                                    loadMode = REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS;
                                }

                                //Replace configuration
                                final ProjectState state = new ProjectState();
                                state.loadMode = loadMode;
                                state.configurations.add(selectedConfiguration);
                                state.project.addConfiguration(configuration);

                                ConfiguratorOpener.openConfigurations(
                                        disposables,
                                        e,
                                        onError,
                                        state
                                );
                            } else {
                                try {
                                    onError.accept(new IllegalStateException("Cannot replace a configuration : configurator is not ready"));
                                } catch (Exception e1) {
                                    throw new RuntimeException(e1);
                                }
                            }
                        }
                    }

                    //Open single configuration
                    if (shall) {
                        final LoadMode mode;
                        if (getDisplayMode() != VISUALIZATION) {
                            //If we are not in visualization we wipe project data
                            mode = CLEAN_LOAD_CONFIG;
                        } else {
                            //If we are in visualization we add configuration to on-going visualization
                            mode = ADD_CONFIGURATIONS;
                        }

                        ConfiguratorOpener.openConfiguration(
                                disposables,
                                configuration,
                                mode,
                                Optional.absent(),
                                onError
                        );
                    }
                },
                VISUALIZE
        );
    }

    /**
     * Loads the configuration of a furniture, then proceeds with further steps.
     *
     * If furniture is parametric and parametric values cannot be used yet, a parametric state is pushed.
     * Otherwise the callback receives the configuration.
     *
     * @param furniture                   Furniture id
     * @param shouldReplaceConfigurations Continue even if parametric values were modified
     * @param callback                    Callback when configuration is loaded
     * @param action                      Action given to the pushed parametric state
     */
    private void loadConfiguration(final long furniture,
                                   final boolean shouldReplaceConfigurations,
                                   final ListCallback<Configuration> callback,
                                   final CatalogAction action) {
        // The current parametric information is passed to the loader and read again inside the
        // callback when the configuration arrives.
        ConfigurationLoader.loadConfiguration(
                furniture,
                getParametricInformation(),
                disposables,
                configuration -> {
                    //Is furniture parametric ?
                    final boolean parametric = configuration.isParametric();

                    //Can the current parametric values be used ?
                    final boolean onTop = parametric && getParametricInformation().isPresent() && (!this.parametric.getState().modified || shouldReplaceConfigurations);

                    // onTop requires a parametric furniture, present parametric information, and
                    // either unmodified values or the caller's permission. For example, complete
                    // but modified values with shouldReplaceConfigurations false push a parametric
                    // state. A non-parametric furniture always reaches the callback.
                    if (parametric && !onTop) {
                        //If furniture is parametric push a parametric state cloned from the top state
                        final CatalogDisplayState top = ((FurnitureSearchFactory) uiState).navigationFragment.top();
                        // The pushed state keeps the top state's catalog and company and carries
                        // the action passed in, which is ADD_TO_CART or VISUALIZE from the callers
                        // here.
                        final CatalogDisplayState parametrized = CatalogDisplayState.forConfiguration(
                                top.catalog,
                                top.company,
                                configuration,
                                action
                        );
                        ((FurnitureSearchFactory) uiState).navigationFragment.push(parametrized, false, false);
                    } else {
                        //Otherwise continue
                        callback.call(configuration);
                    }
                },
                error -> activity.onReport(warning(error).report)
        );
    }

    @Override
    public final void openUrl(final Furniture highlight) {
        // A furniture without a URL is ignored.
        if (highlight.hasUrl()) {
            UrlOpener.openUrl(activity, highlight.url().get());
        }
    }

    @Override
    public final void onCapture(final ServerCapture capture) {
        // Wraps the capture in a new project whose environment type is SERVER_CAPTURE and opens
        // it, reporting any failure with that project attached.
        final Project project = new Project();
        project.environment().serverCaptures().set(Optional.of(capture));
        project.environment().setType(SERVER_CAPTURE);

        ConfiguratorOpener.openProject(
                disposables,
                throwable -> activity.onReport(warning(throwable).withProject(project).report),
                project,
                false
        );
    }
}
