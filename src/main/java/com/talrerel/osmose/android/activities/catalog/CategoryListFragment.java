/*
 * Shows the categories of one catalog position as a grid and forwards a tapped category to the
 * host screen. A factory packs the display state into the fragment arguments, and onCreate reads
 * it back to pick the photo style and tile size. onCreateView builds the grid, choosing its column
 * count from the host's display mode. setFilters streams categories from the repository and fills
 * the adapter once the stream completes. Scroll position is saved when the view is destroyed and
 * restored when a group collapses, and the Views holder owns the recycler and loading indicator
 * between view attach and detach.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.adapters.CategoryAdapter;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.listeners.CategoryListView;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.android.util.views.LoadingIndicators;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.database.tables.CategoryTable;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.model.objects.server.Category;

import java.util.List;

public final class CategoryListFragment extends BaseFragment
    implements CategoryListView, ItemAdapter.CollapseListener {

    /**
     * Display state read from the arguments in onCreate; it decides the data source, tile size,
     * columns and empty text, and carries the saved scroll position.
     */
    private CatalogDisplayState item;

    private CategoryAdapter adapter;
    /**
     * Host screen looked up in onAttach and cleared in onDetach, so it is only set while the
     * fragment is attached.
     */
    private CatalogView controller;

    private final Views views = new Views();

    /**
     * @param item        The catalog item to start with.
     * @param destination to which type of UI it's attached to.
     */
    public static CategoryListFragment newInstance(
        final CatalogDisplayState item,
        final ActivityScreen.ScreenDestination destination
    ) {
        // The state travels as a Serializable under CATALOG_ITEM_KEY, the same key onCreate reads,
        // so both must change together.
        final CategoryListFragment fragment = new CategoryListFragment();
        final Bundle bundle = new Bundle();
        //noinspection ConstantConditions
        BaseFragment.putOpeningArguments(bundle,
            destination.isInDrawer() ? OpeningMode.DRAWER : OpeningMode.NORMAL, destination);
        bundle.putSerializable("CATALOG_ITEM_KEY", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override public void onAttach(final Context context) {
        super.onAttach(context);
        // Fragments attach before onCreate runs, so the controller is set by the time onCreate and
        // onCreateView read its display mode.
        controller = (CatalogView) productListView.getScreen(targetedController);
        // A lookup that yields null fails attachment at once rather than later in onCreate.
        if (controller == null) {
            throw new ClassCastException(
                getActivity().getLocalClassName() + " must implement CatalogController");
        }
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            item = (CatalogDisplayState) getArguments().getSerializable("CATALOG_ITEM_KEY");
        }

        // Without a catalog, the photo style falls back to the parent policy.
        final PhotoStyle photoStyle =
            item.catalog != null
                ? PhotoUtils.getPhotoStyle(item.catalog, item.category)
                : PhotoStyle.PARENT_POLICY;
        final CategoryAdapter.Size size;

        // Springboard is tested first, so a springboard list always gets TINY tiles, even in
        // visualization mode.
        if (item.displayMode == CatalogDisplayState.DisplayMode.SPRINGBOARD) {
            size = CategoryAdapter.Size.TINY;
        } else if (controller.getDisplayMode() == CatalogView.DisplayMode.VISUALIZATION) {
            size = CategoryAdapter.Size.SMALL;
        } else {
            size = CategoryAdapter.Size.CLASSIC;
        }

        adapter = new CategoryAdapter(this, size, photoStyle);
        // The fragment listens to its own adapter so that onCollapsed can restore the scroll
        // position.
        adapter.listeners.add(this);
    }

    @Override public View onCreateView(
        final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(R.layout.fragment_categories, container, false);
        // The holder must be attached before the grid is built, because the grid wraps
        // views.recycler.
        views.attach(view, savedInstanceState);

        // Each host mode has its own column integer for springboard and regular lists; for
        // example, a springboard shown in the drawer reads
        // category_recyclers_springboard_indrawer_columns, and any other mode uses the single
        // default count.
        final boolean isSpringboard = item.displayMode == CatalogDisplayState.DisplayMode.SPRINGBOARD;
        final int numberOfColumns;
        switch (controller.getDisplayMode()) {
            case DRAWER:
                numberOfColumns = isSpringboard
                    ? getResources()
                    .getInteger(R.integer.category_recyclers_springboard_indrawer_columns)
                    : getResources().getInteger(R.integer.category_recyclers_indrawer_columns);
                break;

            case HOME:
                numberOfColumns = isSpringboard
                    ? getResources()
                    .getInteger(R.integer.category_recyclers_springboard_inhome_columns)
                    : getResources().getInteger(R.integer.category_recyclers_inhome_columns);
                break;

            case VISUALIZATION:
                numberOfColumns = isSpringboard
                    ? getResources()
                    .getInteger(R.integer.category_recyclers_springboard_visualization_columns)
                    :
                    getResources().getInteger(
                    R.integer.category_recyclers_visualization_columns);
                break;

            default:
                numberOfColumns = getResources()
                    .getInteger(R.integer.category_recyclers_columns);
                break;
        }

        // Main-category lists and child lists show different empty messages.
        final TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setText(getString(item.displayType == CatalogDisplayState.DisplayType.MAIN_CATEGORIES
            ? R.string.main_category_empty
            : R.string.category_empty));
        final RecyclerUtils grid = RecyclerUtils.createGrid(views.recycler, adapter)
            .setSpanCount(numberOfColumns)
            .addLayoutItem(getResources().getDimensionPixelOffset(R.dimen.category_recyclers_itemsmargin));
        grid.type = this;
        // Header rows take the full row width instead of a single column.
        final RecyclerUtils gridWithHeaders = grid.addFullSpanTypes(new int[]{R.layout.item_category_header});
        gridWithHeaders.emptyView = emptyView;
        this.registerRecycler(gridWithHeaders);
        views.recycler.setHasFixedSize(true);
        // Each newly created view starts at the top, and onCollapsed restores the saved position
        // later.
        CatalogScrollHelper.scrollToTop(views.recycler);
        return view;
    }

    @Override public void onDestroyView() {
        // The position must be saved before detach, since detach clears the recycler reference.
        CatalogScrollHelper.saveFirstVisiblePosition(item, views, views.recycler);
        views.detach();
        super.onDestroyView();
    }

    /**
     * Set when a load fails and cleared when a new load starts.
     */
    private boolean needsReload;

    @Override public void onStart() {
        super.onStart();
        // After a failed load, the error is reported again each time the fragment starts.
        if (needsReload) reportLoadError();
    }

    @Override public final void setFilters(AppSettings.Section... sections) {
        // Loading runs only while the adapter is empty, so repeated calls after a successful load
        // leave the list as it is.
        if (adapter.isEmpty()) {
            views.loading.showIfEmptyList(adapter);
            needsReload = false;
            // When item.category.isPresent() is false, categories come from the catalog instead of from
            // the parent category's children.
            final boolean shouldLoadCatalogs = !item.category.isPresent();

            io.reactivex.Flowable<Category> categories;
            // The source is chosen in a fixed order: all main categories, then the catalog's
            // categories when there is no parent category, then the parent's children. Springboard
            // mode passes that source through loadChildren, and other modes use it directly.
            switch (item.displayMode) {
                case SPRINGBOARD:
                    if (item.displayType == CatalogDisplayState.DisplayType.MAIN_CATEGORIES) {
                        final CategoryTable repository = Repositories.categories();
                        categories = repository.loadChildren(repository.getAllCategories());
                    } else if (shouldLoadCatalogs) {
                        final CategoryTable repository = Repositories.categories();
                        categories = repository.loadChildren(repository.getCatalogCategories(item.catalog));
                    } else {
                        final CategoryTable repository = Repositories.categories();
                        categories = repository.loadChildren(repository.getChildCategories(item.category.get()));
                    }
                    break;

                default:
                    if (item.displayType == CatalogDisplayState.DisplayType.MAIN_CATEGORIES)
                        categories = Repositories.categories().getAllCategories();
                    else if (shouldLoadCatalogs) categories = Repositories.categories().getCatalogCategories(item.catalog);
                    else categories = Repositories.categories().getChildCategories(item.category.get());
                    break;
            }
            // Items collect here and reach the adapter only on completion, so the grid is updated
            // once instead of once per category.
            final List<CategoryAdapter.Item> categoryItems = Lists.newArrayList();
            // The subscription is stored under the CATEGORIES key.
            subscriptions.replace(Key.CATEGORIES,
                categories
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(category -> {
                        // A category without children becomes one ungrouped item; a category with
                        // children becomes a group header whose children are added as items, so a
                        // parent with three children adds three items and no item for itself.
                        if (category.categoryChildren().isEmpty()) {
                            final CategoryAdapter.Item item = adapter.createItem(category, null);
                            categoryItems.add(item);
                        } else {
                            final CategoryAdapter.Group header =
                                CategoryAdapter.createGroup(category);
                            for (final Category child : category.categoryChildren()) {
                                final CategoryAdapter.Item item = adapter.createItem(child, header);
                                categoryItems.add(item);
                            }
                        }
                    }, e -> {
                        // Marks the failure so that onStart reports it again.
                        needsReload = true;
                        views.loading.hide();
                        reportLoadError();
                        Log.e("CategoryListFragment", e.getLocalizedMessage(), e);
                    }, () -> {
                        // The spacer is added only when there are real items, so an empty result
                        // leaves the adapter empty and the empty view shows.
                        if (!categoryItems.isEmpty()) {
                            // A spacer below the loaded categories (the host shows them below its toolbar)
                            categoryItems.add(adapter.new Item(
                                true, controller.getSearchFactory().bottomHeight, null));
                        }
                        adapter.updateItems(categoryItems);
                        views.loading.hide();
                    }));
        }
    }

    @Override public void onDetach() {
        controller = null;
        super.onDetach();
    }

    @Override public final void refreshScreen() {
        super.refreshScreen();
        // Nothing else asks a newly shown list for its categories: every section counts as changed.
        setFilters();

        // Help is shown only for plain category lists outside the home screen, and only when the
        // stored preference still asks for it.
        if (item.displayType != CatalogDisplayState.DisplayType.CATEGORIES) return;
        if (controller.getDisplayMode() == CatalogView.DisplayMode.HOME) return;

        if (AppPreferences.shouldShowHelp("CATALOG_SCREEN_CATEGORY_ID")) {
            productListView.showHelp("CATALOG_SCREEN_CATEGORY_ID");
        }
    }

    /**
     * Key for the category-loading subscription.
     */
    private enum Key {CATEGORIES}

    @SuppressLint("InflateParams") private void reportLoadError() {
        final String message = "Cannot load category !";
        // The report carries the current category so the error can be tied to it.
        productListView.onReport(
            ReportBuilder.error(new RuntimeException(message))
                .withMessage(getString(R.string.error_data))
                .withCategory(item.category)
                .report
        );
    }

    @Override public final void onCategorySelected(final Category category) {
        // A null category is passed on as an absent Optional, together with the current display
        // state.
        controller.showInCategory(this.item, Optional.fromNullable(category));
    }

    @Override public final void onCollapsed() {
        // Uses the position saved in the display state by onDestroyView.
        CatalogScrollHelper.restoreScrollPosition(this.item, adapter, views, views.recycler);
    }

    /**
     * Holds the view references for one view lifetime: they are set in onAttach and cleared in
     * onDetach.
     */
    private static final class Views extends ViewPresenter {

        private RecyclerView recycler;
        private LoadingIndicators.LoadingIndicator loading;

        @Override public final void onAttach(final View view, final Bundle savedInstanceState) {
            recycler = (RecyclerView) view.findViewById(R.id.recycler);
            // The loading indicator appears as soon as the view is attached, and setFilters hides
            // it on completion or on error.
            loading =
                LoadingIndicators.showLoading(view, view.getResources().getString(R.string.category_empty_loading));
        }

        @Override public final void onDetach() {
            recycler = null;
            loading = null;
        }
    }
}
