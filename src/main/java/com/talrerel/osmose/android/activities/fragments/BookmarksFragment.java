/*
 * Shows the bookmarked furniture as a grid, either in a drawer or full screen, and uses the
 * presenter that matches that mode. Each refresh runs setFilters, which reads bookmarks on an io
 * thread, drops duplicates, resolves them into furniture and rebuilds the adapter on the main
 * thread. Item actions first pass through the ActionModeSelector, so during a selection a tap
 * toggles the item instead of opening, bookmarking or loading anything. onItemTapped starts a
 * multi-selection action mode that slides in a delete bar. The delete bar removes the selected
 * bookmarks and then the matching adapter rows.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.adapters.FurnitureAdapter;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.mvp.screens.ScreenPresenter;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.ConfigurationLoader;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.SlidingViewAnimations;
import com.talrerel.osmose.android.util.UrlOpener;
import com.talrerel.osmose.android.util.recycler.ActionModeSelector;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.cart.BookmarkSubscriber;
import com.talrerel.osmose.core.cart.BookmarksDao;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment contenant les favoris.
 */
public final class BookmarksFragment
        extends BaseFragment
        implements FurnitureAdapter.ItemListener, ActionModeSelector.ActionModeCallbacks {

    /**
     * Built once in onCreate and kept when the view is recreated; onCreateView only attaches it to
     * a new grid.
     */
    private FurnitureAdapter adapter;
    private ScreenPresenter bookmarksController;
    /**
     * Null until setupDeleteButton finds a laid-out delete bar; onSelectionEnded retries that
     * setup before using it.
     */
    private SlidingViewAnimations deleteBarAnimator;
    /**
     * Absent until onCreate. Every item handler checks it, so callbacks that come earlier act
     * without selection handling.
     */
    Optional<ActionModeSelector<FurnitureAdapter.FurnitureItem>> actionMode = Optional.absent();

    /** ctor. */
    public static BookmarksFragment newInstance(final BaseFragment.OpeningMode openingMode) {
        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        // The bookmarks screen has no target controller, so null is stored.
        BaseFragment.putOpeningArguments(args, openingMode, null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        ScreenDestination bookmarksControllerType =
                openingMode.equals(OpeningMode.DRAWER)?
                        ScreenDestination.BOOKMARKS_IN_DRAWER : ScreenDestination.BOOKMARKS_IN_ACTIVITY;
        // The presenter type depends on the opening mode: BOOKMARKS_IN_DRAWER or
        // BOOKMARKS_IN_ACTIVITY. It is looked up on the host set by super.onAttach.
        bookmarksController = (ScreenPresenter) productListView.getScreen(bookmarksControllerType);
        if (bookmarksController == null) {
             // Attaching fails here when the host has no presenter of that type.
             throw new ClassCastException(getActivity().getLocalClassName() + " must implement BookmarksController");
        } else {
            if (!bookmarksController.isActive()) {
                // The presenter is activated with this opening mode only when it is not already
                // active, so reattaching does not repeat it.
                bookmarksController.onAction(openingMode);
            }
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // productListView is already set, because onAttach runs before onCreate.
        adapter = new FurnitureAdapter(
                this, productListView, null, PhotoStyle.CENTER_CROP, false);
        adapter.addExpandListener(this);
        actionMode = Optional.of(new ActionModeSelector<>(
                adapter, this,
                ActionModeSelector.SelectionMode.MULTIPLE_SELECTION_ACTION_MODE)
        );
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bookmarks_normal, container, false);

        // Mise en place du recycler et du adapter
        int columns = getResources().getInteger(
                (openingMode.equals(OpeningMode.DRAWER)?
                        R.integer.bookmarks_recyclers_indrawer_columns
                        : R.integer.bookmarks_recyclers_columns));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_bookmarks_recycler);
        recyclerView.setHasFixedSize(true);

        // Informations si vide
        Optional<View> emptyView = Optional.fromNullable(view.findViewById(android.R.id.empty));
        // Layouts without an empty view skip the shortcut. Otherwise the view's button opens the
        // catalog through EmptyButtonClickListener.
        if (emptyView.isPresent()) {
            emptyView.get().findViewById(R.id.fragment_bookmarks_empty_button)
                    .setOnClickListener(EmptyButtonClickListener.of(this));
        }

        // The column count comes from a resource chosen by opening mode, and the margin applies to
        // each grid item.
        RecyclerUtils recycler = RecyclerUtils.createGrid(recyclerView, adapter)
                .setSpanCount(columns)
                .addLayoutItem(getResources().getDimensionPixelOffset(R.dimen.categorychild_recyclers_itemsmargin));
        recycler.emptyView = emptyView.orNull();
        // registerRecycler builds the grid now, and the base class releases it in onDestroy.
        registerRecycler(recycler);

        if (openingMode.equals(OpeningMode.DRAWER)) {
            // Titre
            setTitleText(getString(R.string.title_activity_bookmarks));
            // Only the drawer sets its title here; BaseFragment routes it to the header methods.
            setTitleResource(CatalogActivityHost.ActivityTab.BOOKMARKS);
        }

        return view;
    }

    @Override
    public final void refreshScreen() {
        super.refreshScreen();
        // Nothing else asks a newly shown list for its bookmarks: every section counts as changed.
        setFilters();
    }

    @Override
    public final void onDetach() {
        // Cleared along with the host reference; onAttach fetches it again on the next attach.
        bookmarksController = null;
        super.onDetach();
    }

    @Override
    public final boolean onFurnitureSelectionChanged(FurnitureAdapter.FurnitureItem vh, Furniture furniture) {
        // The selector gets the click first. When it consumes the click, true is returned and
        // nothing opens; otherwise the furniture opens through the presenter and false is
        // returned.
        boolean res = false;
        if (this.actionMode.isPresent()) {
            res = this.actionMode.get().handleItemClick(vh);
        }
        if(!res) {
            this.bookmarksController.openCatalog(furniture);
        }

        return res;
    }

    @Override
    public final void onItemTapped(FurnitureAdapter.FurnitureItem vh) {
        // Multi-selection mode starts selecting only from IDLE. State is set before
        // startSelection, the tapped item becomes the first selected, and the selector is then
        // handed to the activity. Other modes ignore the tap.
        if (actionMode.isPresent()) {
            final ActionModeSelector<FurnitureAdapter.FurnitureItem> selector = actionMode.get();
            // startSupportActionMode needs an AppCompatActivity, so a host of any other type fails
            // on this cast.
            final android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
            switch (selector.mode) {
                case MULTIPLE_SELECTION_ACTION_MODE:
                {
                    switch (selector.state) {
                        case ActionModeSelector.ActionModeState.IDLE: {
                            // Démarre la sélection
                            selector.state = ActionModeSelector.ActionModeState.ACTIVE;
                            selector.startSelection();
                            selector.toggleItem(vh);
                            // Enclenche l'action mode
                            activity.startSupportActionMode(selector);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case MULTIPLE_SELECTION:
                case SINGLE_SELECTION:
                case NONE:
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported action mode : " + selector.mode);
            }
        }
    }

    @Override
    public final void onFurnitureAddToCartClicked(final FurnitureAdapter.FurnitureItem vh, final Furniture furniture) {
        // Same gate as the other item actions: an active selector turns the click into a selection
        // toggle. Otherwise the configuration is loaded with ADD_TO_CART, load errors go to the
        // host as warnings, and a loaded configuration opens the furniture.
        if(!this.actionMode.isPresent() || !this.actionMode.get().handleItemClick(vh)) {
            final CatalogActivityHost activity = (CatalogActivityHost) this.getActivity();

            // The local copies let the lambdas reach the same subscriptions map and fragment after
            // this method returns.
            final DisposableMap subscriptions = this.subscriptions;
            final BookmarksFragment fragment = this;
            ConfigurationLoader.loadConfigurationWith(
                    activity, subscriptions, furniture.id(), null,
                    error -> fragment.productListView.onReport(
                            ReportBuilder.warning(error).report),
                    CatalogDisplayState.CatalogAction.ADD_TO_CART,
                    (configuration) -> ConfigurationLoader.openFurniture(subscriptions, activity, configuration));
        }
    }

    @Override
    public final void onFurnitureBookmarkClicked(final FurnitureAdapter.FurnitureItem vh, final Furniture furniture) {
        if(!this.actionMode.isPresent() || !this.actionMode.get().handleItemClick(vh)) {
            final BookmarksFragment fragment = this;
            // A successful toggle passes the BOOKMARKS section to the host's setFilters. A failure
            // is reported with the furniture attached.
            Bookmarks.toggleBookmark(furniture, subscriptions,
                    result -> fragment.productListView.setFilters(
                            AppSettings.Section.BOOKMARKS),
                    error -> fragment.productListView.onReport(
                            ReportBuilder.warning(error).withFurniture(furniture).report));
        }
    }

    @Override
    public final void onFurnitureVisualized(final FurnitureAdapter.FurnitureItem vh, final Furniture furniture) {
        if (!this.actionMode.isPresent() || !this.actionMode.get().handleItemClick(vh)) {
            final BookmarksFragment fragment = this;
            // Loads the configuration with no catalog action, unlike the add-to-cart path; only
            // errors are handled here.
            ConfigurationLoader.loadConfiguration(
                    this.getActivity(), this.subscriptions, furniture.id(), null,
                    error -> fragment.productListView.onReport(
                            ReportBuilder.warning(error).withFurniture(furniture).report));
        }
    }

    @Override
    public final void onCaptureTapped(final FurnitureAdapter.FurnitureItem vh, final ServerCapture capture) {
    }

    @Override
    public final void onFurnitureWebClicked(FurnitureAdapter.FurnitureItem vh, Furniture furniture) {
        if(!actionMode.isPresent() || !actionMode.get().handleItemClick(vh)) {
            // url() is read only after hasUrl() is true, so furniture without a URL ignores the
            // click.
            if(furniture.hasUrl()) {
                String url = furniture.url().get();
                UrlOpener.openUrl(getActivity(), url);
            }
        }
    }

    @Override
    public final boolean onMenuItemClicked(final int item) {
        boolean result = false;
        // Only the select-all item is handled; any other id returns false.
        switch(item) {
            case R.id.furniture_selection_all:
            {
                // true is returned whenever a selector exists, even when select-all is refused or
                // the action mode is idle.
                if(actionMode.isPresent()) {
                    final ActionModeSelector<FurnitureAdapter.FurnitureItem> selector = actionMode.get();
                    switch (selector.mode) {
                        case MULTIPLE_SELECTION_ACTION_MODE:
                            switch (selector.state) {
                                // Select-all takes effect only while the action mode is ACTIVE,
                                // and the title is refreshed after the selection changes.
                                case ActionModeSelector.ActionModeState.ACTIVE:
                                    selector.adapter.selectAll(new Integer[0]);
                                    selector.updateTitle();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case MULTIPLE_SELECTION:
                            selector.adapter.selectAll(new Integer[0]);
                            break;
                        case SINGLE_SELECTION:
                        case NONE:
                        {
                            // SINGLE_SELECTION and NONE cannot select everything, so only a log
                            // entry is written.
                            Log.e("RecyclerActionMode", "Unable to select all items : single selection enabled");
                            break;
                        }
                        default:
                            throw new IllegalArgumentException("Unsupported action mode : " + selector.mode);
                    }
                    result = true;
                }
                break;
            }
        }
        return result;
    }

    @Override
    public final boolean onCreateMenu(android.support.v7.view.ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.furniture_selection, menu);
        boolean result;
        // Returns false and skips the animation when the delete bar cannot be set up yet, for
        // example before its view has a height.
        if (!setupDeleteButton()) {
            result = false;
        } else {
            SlidingViewAnimations animator = this.deleteBarAnimator;
            // Ends any running hide slide before the show starts, so the two never run on the bar
            // at once.
            animator.view.clearAnimation();
            animator.hideSlideAnimator.end();
            animator.view.startAnimation(animator.showAnimation);
            animator.showSlideAnimator.start();
            result = true;
        }
        return result;
    }

    @Override
    public final void onSelectionEnded() {
        // Builds the animator here if the action mode never did. If the bar still has no height,
        // nothing is animated.
        if (deleteBarAnimator == null && !setupDeleteButton()) {
            return;
        }
        SlidingViewAnimations animator = this.deleteBarAnimator;
        // Mirror of onCreateMenu: the show slide is ended before the hide animation starts.
        animator.view.clearAnimation();
        animator.showSlideAnimator.end();
        animator.view.startAnimation(animator.hideAnimation);
        animator.hideSlideAnimator.start();
    }

    @Override
    public final void setFilters(final AppSettings.Section... sections) {
        // Requests whose sections do not include BOOKMARKS are ignored.
        if (CatalogActivityHost.hasSection(AppSettings.Section.BOOKMARKS, sections)) {
            BookmarksDao bookmarksRepository = Repositories.bookmarks();
            // distinct drops repeated bookmarks by equals. toList waits for BookmarkSubscriber to
            // complete and emits one list, and BookmarkListMapper turns that list into the
            // furniture stream. For example, bookmarks A, B, A become the list [A, B].
            final io.reactivex.Flowable<Furniture> observable =
                    io.reactivex.Flowable.create(new BookmarkSubscriber(bookmarksRepository), io.reactivex.BackpressureStrategy.BUFFER)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .distinct()
                    .toList()
                    .toFlowable()
                    .flatMap(BookmarkListMapper.get());
            // A new list for each load. It is filled only by main-thread callbacks of this
            // subscription, then handed to the adapter in one update on completion.
            final List<FurnitureAdapter.FurnitureItem> items = new ArrayList<>();

            final BookmarksFragment fragment = this;
            // Stored under LoadMode.DATA in the subscriptions map, which BaseFragment disposes in
            // onStop.
            subscriptions.replace(
                    LoadMode.DATA,
                    observable
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(furniture -> {
                                FurnitureAdapter.FurnitureItem item = fragment.adapter.createItem(furniture);
                                items.add(item);
                            },
                            error -> fragment.productListView.onReport(
                                    ReportBuilder.warning(error).withMessage(fragment.getString(R.string.error_data)).report),
                            () -> {
                                fragment.adapter.selectAll();

                                // The placeholder row is added only in NORMAL mode and only when
                                // at least one item loaded. Three bookmarks give four rows; none
                                // gives an empty list; the drawer never gets a placeholder.
                                if (!items.isEmpty() && fragment.openingMode.equals(OpeningMode.NORMAL)) {
                                    // Mise en place du placeholder
                                    items.add(fragment.adapter.createPlaceholder(
                                            fragment.productListView.getColumnCount()));
                                }
                                // Lance la mise à jour
                                fragment.adapter.updateItems(items);
                            }));
        }
    }

    private boolean setupDeleteButton() {
        boolean result = false;
        // Both views are looked up in the activity's view hierarchy, not only in this fragment's
        // view.
        final View deleteButton = this.getActivity().findViewById(R.id.fragment_bookmarks_deletebutton);
        final View recyclerView = this.getActivity().findViewById(R.id.fragment_bookmarks_recycler);
        // A height of 0 means the bar has not been laid out yet, and the slide offset below would
        // then be 0.
        if (deleteButton != null && deleteButton.getHeight() > 0) {
            result = true;
            deleteButton.setOnClickListener(DeleteButtonClickListener.of(this));
            // Moves the bar down by its own height, for example 120 px below its resting place, so
            // the show slide brings it into view.
            deleteButton.setTranslationY((float) deleteButton.getHeight());
            deleteButton.setVisibility(View.VISIBLE);
            // Each successful call builds a new animator and click listener, replacing any earlier
            // ones.
            deleteBarAnimator = new SlidingViewAnimations(recyclerView, deleteButton);
        } else {
            result = false;
        }
        return result;
    }

    /** Supprime des favoris les éléments sélectionnés. */
    static void deleteSelectedBookmarks(final BookmarksFragment fragment, View v) {
        if (fragment.actionMode.isPresent()) {
            int selectedFurnitures;
            final ActionModeSelector<FurnitureAdapter.FurnitureItem> selector = fragment.actionMode.get();
            switch (selector.mode) {
                case MULTIPLE_SELECTION_ACTION_MODE: {
                    // Counting here and reading positions and items below follow the same mode
                    // rules. In action mode only the ACTIVE state yields a selection,
                    // MULTIPLE_SELECTION and SINGLE_SELECTION read the adapter, and NONE yields
                    // nothing.
                    selectedFurnitures = selector.state == ActionModeSelector.ActionModeState.ACTIVE
                            ? selector.adapter.getSelectedItemCount() : 0;
                    break;
                }
                case MULTIPLE_SELECTION: {
                    selectedFurnitures = selector.adapter.getSelectedItemCount();
                    break;
                }
                case SINGLE_SELECTION: {
                    // In single selection a count of 0 is raised to 1, so the removal step still
                    // runs.
                    selectedFurnitures = Math.max(1, selector.adapter.getSelectedItemCount());
                    break;
                }
                case NONE: {
                    selectedFurnitures = 0;
                    break;
                }
                default:
                    throw new IllegalArgumentException(
                            "Unsupported action mode : " + selector.mode);
            }


            if (selectedFurnitures > 0) {
                List<Integer> selectedPositions;
                final ActionModeSelector<FurnitureAdapter.FurnitureItem> selectorPositions = fragment.actionMode.get();
                switch (selectorPositions.mode) {
                    case MULTIPLE_SELECTION_ACTION_MODE: {
                        if (selectorPositions.state == ActionModeSelector.ActionModeState.ACTIVE) {
                            selectedPositions = selectorPositions.adapter.getSelectedPositions();
                        } else {
                            selectedPositions = Collections.emptyList();
                        }
                        break;
                    }
                    case MULTIPLE_SELECTION:
                    case SINGLE_SELECTION: {
                        selectedPositions = selectorPositions.adapter.getSelectedPositions();
                        break;
                    }
                    case NONE: {
                        selectedPositions = Collections.emptyList();
                        break;
                    }
                    default:
                        throw new IllegalArgumentException(
                                "Unsupported action mode : " + selectorPositions.mode);
                }

                final List<CategoryChild> furnitures = Lists.newArrayListWithCapacity(selectedPositions.size());
                final ActionModeSelector<FurnitureAdapter.FurnitureItem> selectorItems = fragment.actionMode.get();
                List<FurnitureAdapter.FurnitureItem> selectedItems;
                switch (selectorItems.mode) {
                    case MULTIPLE_SELECTION_ACTION_MODE: {
                        if (selectorItems.state == ActionModeSelector.ActionModeState.ACTIVE) {
                            selectedItems = selectorItems.getSelectedItems();
                        } else {
                            selectedItems = Collections.emptyList();
                        }
                        break;
                    }
                    case MULTIPLE_SELECTION:
                    case SINGLE_SELECTION: {
                        selectedItems = selectorItems.getSelectedItems();
                        break;
                    }
                    case NONE: {
                        selectedItems = Collections.emptyList();
                        break;
                    }
                    default:
                        throw new IllegalArgumentException(
                                "Unsupported action mode : " + selectorItems.mode);
                }
                for (FurnitureAdapter.FurnitureItem selectedFurnitureItem : selectedItems) {
                    // Each selected item's value is cast to CategoryChild, the type that
                    // removeBookmarks takes.
                    furnitures.add((CategoryChild) selectedFurnitureItem.value);
                }

                final List<Integer> positionsCopy = selectedPositions;

                // On success the selection is cleared, the rows at the saved positions are
                // removed, and a message confirms it; two or more removed pieces use the plural
                // string. On failure the error is reported and the selection cleared, and the rows
                // stay in place.
                Bookmarks.removeBookmarks(fragment.subscriptions, (ignored) -> {
                    fragment.actionMode.get().clearSelection();
                    fragment.adapter.removeItems(positionsCopy);
                    int messageRes = furnitures.size() > 1 ?
                            R.string.removed_from_bookmarks_plural : R.string.removed_from_bookmarks;
                    fragment.productListView.showCrouton(new CroutonBuilder().setMessage(fragment.getString(messageRes)).config);
                }, (error) -> {
                    fragment.productListView.onReport(ReportBuilder.error(error).report);
                    fragment.actionMode.get().clearSelection();
                }, furnitures.toArray(new CategoryChild[furnitures.size()]));
            }
        }

    }

    /**
     * Key for the bookmark load in the subscriptions map.
     */
    private enum LoadMode {
        DATA
    }
}
