/*
 * Shows the furniture and capture grid for one CatalogDisplayState, read from the arguments that
 * newInstance stores. onAttach must run before onCreate: it finds the CatalogView controller, and
 * onCreate uses that controller to build the FurnitureAdapter and the ActionModeSelector that
 * wraps it. onCreateView sets the title, column count and empty/loading indicator. setFilters then
 * picks a data stream by display mode, collects every emitted child on the main thread, and hands
 * the adapter the full list only when the stream completes. Each tap callback first offers the
 * item to the selector and reaches the controller only when the selector does not take the click.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.FurnitureAdapter;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.Labels;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.recycler.ActionModeSelector;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.android.util.views.TalrerelTextView;
import com.talrerel.osmose.android.util.views.LoadingIndicators;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.analytics.AppSettings.Section;
import com.talrerel.osmose.android.fragments.catalog.display.SearchResultsListener;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loaders.FurnitureLoader;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.util.PhotoStyle;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Set;

/**
 * Fragment holding the furniture grid.
 */
public final class CatalogFragment extends BaseFragment
        implements FurnitureAdapter.ItemListener, ItemAdapter.CollapseListener,
        ActionModeSelector.ActionModeCallbacks, SearchResultsListener {

    /**
     * View references, valid only between views.attach in onCreateView and views.detach in
     * onDestroyView; views.attached guards the asynchronous callbacks.
     */
    private final Views views = new Views();
    /**
     * Display state read back from the arguments in onCreate; it selects the title, the empty
     * texts, the selection mode and the data source.
     */
    private CatalogDisplayState item;
    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while attached.
     */
    private CatalogView controller;

    private FurnitureAdapter adapter;
    /**
     * Wraps the adapter so that taps can go to item selection instead of the controller when the
     * selection mode allows it.
     */
    private ActionModeSelector<FurnitureAdapter.FurnitureItem> recyclerAdapter;

    /**
     * Builds the fragment with its arguments; the display state is stored as Serializable under
     * CATALOG_ITEM_KEY, which onCreate reads back.
     */
    public static CatalogFragment newInstance(
            CatalogDisplayState item, ActivityScreen.ScreenDestination destination) {
        CatalogFragment fragment = new CatalogFragment();
        Bundle arguments = new Bundle();
        // Any destination whose name contains "DRAWER" in any letter case opens in DRAWER mode;
        // every other destination opens in NORMAL.
        OpeningMode openingMode = destination.name().toUpperCase().contains("DRAWER")
                ? OpeningMode.DRAWER : OpeningMode.NORMAL;
        putOpeningArguments(arguments, openingMode, destination);
        arguments.putSerializable("CATALOG_ITEM_KEY", item);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Looks up the controller screen through the base fragment. A null result stops the attach
        // with a ClassCastException naming the host activity.
        controller = (CatalogView) productListView.getScreen(targetedController);
        if (controller == null) {
            throw new ClassCastException(
                    getActivity().getLocalClassName() + " must implement CatalogController");
        }

        // Registers this fragment as a controller listener; onDetach removes it before it drops
        // the controller reference.
        controller.addListener(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            item = (CatalogDisplayState) getArguments()
                    .getSerializable("CATALOG_ITEM_KEY");
        }

        // The photo style depends on both the catalog and the optional category of the state, and
        // is fixed for the adapter's lifetime.
        PhotoStyle photoStyle = PhotoUtils.getPhotoStyle(item.catalog, item.category);
        // Read once here, so a later change of the controller's display mode does not reach this
        // adapter.
        boolean isVisualization = controller.getDisplayMode()
                == CatalogView.DisplayMode.VISUALIZATION;
        adapter = new FurnitureAdapter(
                this,
                productListView,
                item.catalog,
                photoStyle,
                isVisualization);
        // Makes onCollapsed run when the adapter reports a collapse.
        adapter.addExpandListener(this);

        // Only COLLECTION_FOR_REPLACEMENT allows picking one item; every other mode builds the
        // selector with SelectionMode.NONE.
        recyclerAdapter = new ActionModeSelector<>(adapter, this, item.displayMode
                .equals(CatalogDisplayState.DisplayMode.COLLECTION_FOR_REPLACEMENT)
                ? ActionModeSelector.SelectionMode.SINGLE_SELECTION
                : ActionModeSelector.SelectionMode.NONE);
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_furniture_grid, container, false);
        views.attach(view, savedInstanceState);

        Optional<String> optionalTitle;
        // Only the two collection modes can show a title, and only when a collection is present
        // and the controller is in VISUALIZATION mode.
        switch (item.displayMode) {
            case COLLECTION:
            case COLLECTION_FOR_REPLACEMENT:
                optionalTitle = item.collection.isPresent() && controller.getDisplayMode()
                                .equals(CatalogView.DisplayMode.VISUALIZATION)
                        ? Optional.of(Labels.collectionLabel(getContext(), item.collection.get()))
                        : Optional.absent();
                break;
            case ALL_CHILDREN:
            case SEARCH_RESULTS:
            default:
                // these don't display titles
                optionalTitle = Optional.absent();
                break;
        }

        // GONE rather than INVISIBLE, so a missing title leaves no empty gap above the grid.
        if (optionalTitle.isPresent()) {
            views.titleView.setVisibility(View.VISIBLE);
            views.titleView.setText(optionalTitle.get());
        } else {
            views.titleView.setVisibility(View.GONE);
        }

        views.recyclerView.setHasFixedSize(true);

        int columns;
        // Extended cells always force a single column, whatever the display mode; otherwise the
        // column count comes from a per-mode integer resource, and modes other than DRAWER and
        // VISUALIZATION use the default resource.
        if (adapter.extendedCells) {
            columns = 1; // list layout shows larger cells
        } else {
            switch (controller.getDisplayMode()) {
                default:
                    columns = getResources().getInteger(
                            R.integer.categorychild_recyclers_columns);
                    break;
                case DRAWER:
                    columns = getResources().getInteger(
                            R.integer.categorychild_recyclers_indrawer_columns);
                    break;
                case VISUALIZATION:
                    columns = getResources().getInteger(
                            R.integer.categorychild_recyclers_visualization_columns);
                    break;
            }
        }

        // The grid's span count equals the column count chosen above.
        RecyclerUtils recyclerUtils = RecyclerUtils.createGrid(views.recyclerView, adapter)
                .setSpanCount(columns);
        recyclerUtils.type = this;

        // Adds the item margin from the dimension resource. The instance returned here, not the
        // first one, gets the empty view and is registered.
        RecyclerUtils spacedRecyclerUtils = recyclerUtils.addLayoutItem(
                getResources().getDimensionPixelOffset(R.dimen.categorychild_recyclers_itemsmargin));

        // empty list loading indicator or empty view
        TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        // Search results use their own empty and loading texts, so an empty search reads
        // differently from an empty catalog.
        boolean isSearch = item.displayMode == CatalogDisplayState.DisplayMode.SEARCH_RESULTS;
        int emptyMessageId = isSearch
                ? R.string.catalog_search_empty
                : R.string.catalog_empty;
        emptyView.setText(getString(emptyMessageId));
        int loadMessageId = isSearch
                ? R.string.catalog_search_empty_loading
                : R.string.catalog_empty_loading;
        // The loading indicator is assigned here rather than in Views.onAttach; Views.onDetach
        // still clears it.
        views.emptyView = LoadingIndicators.showLoading(view, getString(loadMessageId));
        spacedRecyclerUtils.emptyView = emptyView;

        // The recycler helper is handed to the base fragment here.
        registerRecycler(spacedRecyclerUtils);
        // Every new view starts at the top; onCollapsed restores the saved position instead.
        CatalogScrollHelper.scrollToTop(views.recyclerView);

        return view;
    }

    @Override
    public final void onDestroyView() {
        // Must run before views.detach, which sets recyclerView to null.
        CatalogScrollHelper.saveFirstVisiblePosition(item, views, views.recyclerView);
        views.detach();
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        // Unregisters before the reference is cleared, so the controller stops calling a detached
        // fragment.
        controller.removeListener(this);
        controller = null;
        super.onDetach();
    }

    @Override
    public final void refreshScreen() {
        super.refreshScreen();
        // Nothing else asks a newly shown grid for its furniture: every section counts as changed.
        setFilters();

        // Help is not shown for search results or in HOME display mode, and then only when the
        // preferences allow it for this screen key.
        boolean isHelpWorthy = item.displayMode != CatalogDisplayState.DisplayMode.SEARCH_RESULTS
                && controller.getDisplayMode() != CatalogView.DisplayMode.HOME;

        if (isHelpWorthy && AppPreferences.shouldShowHelp("CATALOG_SCREEN_FURNITURES_ID")) {
            productListView.showHelp("CATALOG_SCREEN_FURNITURES_ID");
        }
    }

    /** The search was run again: the results are loaded again. */
    @Override
    public final void refresh() {
        // Passing CATEGORY_CHILDREN explicitly means sections.length is 1, so the children reload
        // even when the adapter already holds items.
        setFilters(Section.CATEGORY_CHILDREN);
    }

    @Override
    public final void setFilters(Section... sections) {
        // Whether the category-children section is among those requested.
        final boolean isCategoryChildMode =
                CatalogActivityHost.hasSection(Section.CATEGORY_CHILDREN, sections);

        // without explicit sections, the adapter decides whether the children are reloaded
        if (isCategoryChildMode && sections.length == 0 ? adapter.isEmpty() : isCategoryChildMode) {
            final Flowable<? extends CategoryChild> childObservable;
            // Search always shows the loading indicator; other modes show it only while the
            // adapter list is empty, so existing items stay visible during a reload.
            if (views.attached) {
                if (item.displayMode == CatalogDisplayState.DisplayMode.SEARCH_RESULTS) {
                    views.emptyView.show();
                } else {
                    views.emptyView.showIfEmptyList(adapter);
                }
            }

            // VISUALIZATION limits loading to displayable furniture; every other mode loads all of
            // it.
            final int displayFilter =
                    controller.getDisplayMode() == CatalogView.DisplayMode.VISUALIZATION
                            ? FurnitureLoader.DisplayFilter.SHOW_DISPLAYABLE_ONLY
                            : FurnitureLoader.DisplayFilter.SHOW_ALL;

            switch (item.displayMode) {
                case COLLECTION:
                case COLLECTION_FOR_REPLACEMENT:
                    // Without a collection the stream is empty. It completes at once, so the
                    // completion handler still runs and the list holds only the trailing item.
                    if (item.collection.isPresent()) {
                        long collectionId = item.collection.get().id();
                        childObservable = DataLayerFactory.furnitures().catalogFurnitures(
                                item.catalog,
                                collectionId,
                                controller.getParametricInformation(),
                                Optional.absent(),
                                displayFilter,
                                FurnitureLoader.LoadMode.FULL
                        ).cast(CategoryChild.class);
                    } else {
                        childObservable = Flowable.empty();
                    }
                    break;
                case SEARCH_RESULTS:
                    // Optional.of needs a non-null search from the controller's search factory.
                    final Optional<FurnitureSearch> search =
                            Optional.of(controller.getSearchFactory().search);
                    // Searches load LIGHT furniture, either inside the collection or, without one,
                    // across the categories streamed for the state's category and catalog.
                    if (item.collection.isPresent()) {
                        long collectionId = item.collection.get().id();
                        // Search only loads light furniture lists
                        childObservable = DataLayerFactory.furnitures().catalogFurnitures(
                                item.catalog,
                                collectionId,
                                controller.getParametricInformation(),
                                search,
                                displayFilter,
                                FurnitureLoader.LoadMode.LIGHT
                        ).cast(CategoryChild.class);
                    } else {
                        // The streamed categories are gathered into one list before the furniture
                        // query, which needs them all at once.
                        Single<List<Category>> categoriesObservable =
                                Repositories.categories().streamCategories(item.category, item.catalog).toList();
                        // Search only loads light furniture lists
                        childObservable = categoriesObservable.flatMapPublisher(
                                categories -> DataLayerFactory.furnitures().categoryFurnitures(
                                        categories,
                                        search,
                                        controller.getParametricInformation(),
                                        displayFilter,
                                        FurnitureLoader.LoadMode.LIGHT)
                        );
                    }
                    break;
                case ALL_CHILDREN:
                    // cached so that furnitures and captures share one categories query
                    final Single<List<Category>> categoriesObservable =
                            Repositories.categories().streamCategories(item.category, item.catalog).toList().cache();
                    // concatWith keeps order: every furniture item is emitted before any capture,
                    // and the captures query through ListMapper starts only after the furniture
                    // stream completes.
                    childObservable = categoriesObservable.flatMapPublisher(
                            categories -> DataLayerFactory.furnitures().categoryFurnitures(
                                    categories,
                                    Optional.absent(),
                                    controller.getParametricInformation(),
                                    displayFilter,
                                    FurnitureLoader.LoadMode.FULL
                            )
                    ).cast(CategoryChild.class).concatWith(
                            categoriesObservable.flatMapPublisher(
                                    ListMapper.getInstance()
                            )
                    );
                    break;
                // home categories and special cases
                default: {
                    // A single category yields its FULL furniture followed by its server captures;
                    // without a category nothing is loaded.
                    if (item.category.isPresent()) {
                        Category category = item.category.get();
                        Set<Category> set = Sets.newHashSet(category);
                        childObservable = DataLayerFactory.furnitures().categoryFurnitures(
                                set,
                                Optional.absent(),
                                controller.getParametricInformation(),
                                displayFilter,
                                FurnitureLoader.LoadMode.FULL
                        ).cast(CategoryChild.class).concatWith(
                                DataLayerFactory.serverCaptures().loadCaptures(Sets.newHashSet(category)));
                    } else {
                        childObservable = Flowable.empty();
                    }
                }
                break;
            }

            // Items are collected here and given to the adapter only on completion, so the grid
            // never shows a partial result.
            final List<FurnitureAdapter.FurnitureItem> allItems = Lists.newArrayList();
            // Stored under LoadKey.DATA, the only key, so each new load takes the slot of the
            // previous one.
            subscriptions.replace(
                    LoadKey.DATA,
                    childObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(
                            categoryChild -> {
                                FurnitureAdapter.FurnitureItem furnitureItem =
                                        adapter.createItem(categoryChild);
                                allItems.add(furnitureItem);
                            },
                            e -> productListView.onReport(ReportBuilder.warning(e)
                                    .withMessage(getString(R.string.error_data))
                                    .withCategory(item.category)
                                    .report),
                            () -> {
                                // The view may have been destroyed while loading; its results are
                                // then dropped.
                                if (!views.attached) {
                                    return;
                                }
                                // One extra item, built with the search factory's bottomHeight,
                                // always goes last.
                                allItems.add(adapter.new FurnitureItem(
                                        true,
                                        controller.getSearchFactory().bottomHeight
                                ));
                                adapter.updateItems(allItems);

                                views.emptyView.hide();
                            }
                    )
            );
        }

        // Bookmarks are refreshed independently of whether the children were reloaded.
        if (CatalogActivityHost.hasSection(Section.BOOKMARKS, sections)) {
            adapter.refreshBookmarks();
        }
    }

    @Override
    public final boolean onFurnitureSelectionChanged(FurnitureAdapter.FurnitureItem item, Furniture furniture) {
        // When the selector does not take the tap, the furniture's catalog opens and false is
        // returned; true means the tap was used for selection.
        if (!recyclerAdapter.handleItemClick(item)) {
            controller.openCatalog(furniture);
            return false;
        }
        return true;
    }

    @Override
    public final void onItemTapped(FurnitureAdapter.FurnitureItem item) {
    }

    @Override
    public final void onFurnitureAddToCartClicked(FurnitureAdapter.FurnitureItem item, Furniture furniture) {
        if (!recyclerAdapter.handleItemClick(item)) { // is not currently selecting furniture
            controller.onFurnitureSelected(furniture, false);
        }
    }

    @Override
    public final void onFurnitureBookmarkClicked(FurnitureAdapter.FurnitureItem item, Furniture furniture) {
        if (!recyclerAdapter.handleItemClick(item)) {
            controller.onFurnitureOpened(furniture);
        }
    }

    @Override
    public final void onFurnitureVisualized(FurnitureAdapter.FurnitureItem item, Furniture furniture) {
        if (!recyclerAdapter.handleItemClick(item)) { // is not currently selecting furniture
            controller.onFurnitureToggled(furniture, false);
        }
    }

    @Override
    public final void onFurnitureWebClicked(FurnitureAdapter.FurnitureItem item, Furniture furniture) {
        if (!recyclerAdapter.handleItemClick(item)) {
            controller.openUrl(furniture);
        }
    }

    @Override
    public final void onCaptureTapped(FurnitureAdapter.FurnitureItem item, ServerCapture serverCapture) {
        if (!recyclerAdapter.handleItemClick(item)) { // is not currently selecting furniture
            controller.onCapture(serverCapture);
        }
    }

    @Override
    public final boolean onMenuItemClicked(int menuItem) {
        return false;
    }

    @Override
    public final boolean onCreateMenu(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public final void onSelectionEnded() {

    }

    /**
     * Restores the saved scroll position. In replacement mode with a configuration, it then
     * long-clicks the configured furniture's item, which selects it again.
     */
    @Override
    public final void onCollapsed() {

        // scroll back to saved position
        CatalogScrollHelper.restoreScrollPosition(item, adapter, views, views.recyclerView);
        if (item.displayMode.equals(CatalogDisplayState.DisplayMode.COLLECTION_FOR_REPLACEMENT)
                && item.getConfiguration().isPresent()) {
            Furniture f = item.getConfiguration().get().furniture();
            FurnitureAdapter.FurnitureItem itemToSelect = adapter.findItem(f);

            recyclerAdapter.handleItemLongClick(itemToSelect);
        }
        // The indicator exists only while the view is attached.
        if (views.attached) {
            views.emptyView.hide();
        }
    }

    /**
     * Single key for the data load subscription used by setFilters.
     */
    private enum LoadKey {
        DATA
    }

    /**
     * View references are valid only between attach and detach. emptyView is assigned in
     * onCreateView rather than onAttach, but is cleared here along with the others.
     */
    private static final class Views extends ViewPresenter {

        /**
         * Looked up in onAttach from the root view.
         */
        private RecyclerView recyclerView;
        private TalrerelTextView titleView;
        /**
         * Set by CatalogFragment.onCreateView, not by onAttach.
         */
        private LoadingIndicators.LoadingIndicator emptyView;

        @Override
        public final void onAttach(View root, Bundle savedInstanceState) {
            recyclerView = (RecyclerView) root.findViewById(R.id.fragment_furniture_recycler);
            titleView = (TalrerelTextView) root.findViewById(R.id.fragment_furniture_title);
        }

        @Override
        public final void onDetach() {
            recyclerView = null;
            titleView = null;
            emptyView = null;
        }
    }
}
