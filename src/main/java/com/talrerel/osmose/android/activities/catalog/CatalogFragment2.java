/*
 * Fragment that browses a catalog through a CatalogView controller obtained from productListView.
 * It seeds the controller's navigation stack and runs a bottom bar of back, search and see-all
 * buttons, a search-hint panel and a clickable title. newInstance packs the display states into
 * arguments, onAttach registers as a controller listener and reads them back, and onCreateView
 * builds the views and defers refreshState to push those states. The controller then calls
 * setItemAt, accept, notifyChanged and updateTitle to restyle background, buttons, hints and
 * title. The listener lives from onAttach to onDetach, longer than the view, so view work is
 * guarded by viewHolder.attached.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.navigation.CatalogDisplayState.DisplayType;
import com.talrerel.osmose.android.navigation.NavigationStack;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.mvp.screens.BaseFragmentContract;
import com.talrerel.osmose.android.mvp.screens.ItemConsumer;
import com.talrerel.osmose.android.mvp.screens.ItemListView;
import com.talrerel.osmose.android.ui.screens.catalog.CatalogDisplayCallbacks;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.catalog.display.CatalogView.DisplayMode;
import com.talrerel.osmose.android.catalog.display.CatalogView.NavigationAction;
import com.talrerel.osmose.android.util.Labels;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationMode;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationType;
import com.talrerel.osmose.android.util.views.ShowcaseHelper;
import com.talrerel.osmose.android.util.views.Tintable;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Field;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the controller's callback interfaces. controller is package visible so the click
 * listeners in this package can call it, and it is null before onAttach and after onDetach.
 */
public final class CatalogFragment2 extends BaseFragment
    implements CatalogDisplayCallbacks, ItemConsumer, ItemListView {
    /* package protected */ CatalogView controller;
    /**
     * Read from the arguments in onAttach, false when there are none, and returned by shouldReloadState.
     */
    private boolean reloadState;
    /**
     * Display states read from the arguments. newInstance rejects an empty list, and refreshState
     * pushes these states onto the navigation stack.
     */
    List<CatalogDisplayState> items;
    /**
     * First element of items. SearchHints uses its catalog when the controller is gone or the
     * stack has no top.
     */
    private CatalogDisplayState defaultItem;
    /**
     * Holds the bottom buttons and search hints only while the view exists, and its attached flag
     * is checked before any of them is touched.
     */
    final ViewHolder viewHolder = new ViewHolder();
    /**
     * Resolved path of the category background last chosen in setItemAt, or null. It is saved and
     * restored across instance state.
     */
    private String catalogBackgroundUrl;

    /**
     * Create a new {@link CatalogFragment2}.
     *
     * @return A new instance of {@link CatalogFragment2}.
     */
    public static CatalogFragment2 newInstance(
        final int homeCatalogPageIndex,
        final ScreenDestination destination,
        final CatalogDisplayState defaultState
    ) {
        // Wraps the single default state in a list. reloadState is false, so shouldReloadState
        // will return false for fragments built this way.
        return newInstance(
            homeCatalogPageIndex,
            destination,
            false,
            Lists.<CatalogDisplayState>newArrayList(defaultState)
        );
    }

    /**
     * Create a new {@link CatalogFragment2}.
     *
     * @param reloadState Should the activity reload last catalog state ?
     * @param items Items to display.
     * @return A new instance of {@link CatalogFragment2}.
     */
    public static CatalogFragment2 newInstance(
        final int homeCatalogPageIndex,
        final ScreenDestination destination,
        final boolean reloadState,
        final ArrayList<CatalogDisplayState> items
    ) {
        // An empty list is refused because onAttach takes items.get(0) as the default state.
        if (items.isEmpty()) {
            throw new IllegalArgumentException(
                "Cannot create a catalog fragment without items to display !"
            );
        }
        final CatalogFragment2 fragment = new CatalogFragment2();
        final Bundle args = new Bundle();
        // A destination in the drawer opens in DRAWER mode, any other in NORMAL. onCreateView
        // later compares openingMode with DRAWER to choose the vertical search layout on phones.
        putOpeningArguments(
            args,
            destination.isInDrawer() ? OpeningMode.DRAWER : OpeningMode.NORMAL,
            destination
        );
        args.putBoolean("RELOAD_STATE_KEY", reloadState);
        // The page index is stored under HOME_CATALOG_PADDING_KEY, and onAttach passes it as the
        // first argument of controller.setup.
        args.putInt("HOME_CATALOG_PADDING_KEY", homeCatalogPageIndex);
        // The parameter is an ArrayList because putSerializable needs a Serializable value and the
        // List interface is not one. onAttach casts the value back to ArrayList.
        args.putSerializable("CATALOG_ITEM_KEY", items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);

        // A null screen aborts the attach with a ClassCastException naming the activity class.
        controller = (CatalogView) productListView.getScreen(targetedController);
        if (controller == null) {
            throw new ClassCastException(
                getActivity().getLocalClassName() + " must implement CatalogController"
            );
        }
        // The fragment stays registered until onDetach removes it, so controller callbacks can
        // outlast the view.
        controller.addListener(this);

        final Bundle args = getArguments();
        // Without arguments, reloadState is false and controller.setup is skipped.
        if (args != null) {
            reloadState = args.getBoolean("RELOAD_STATE_KEY", false);
            // setup receives the page index (0 if missing), the fragment_catalog_container id, the
            // opening mode and the child fragment manager.
            controller.setup(
                args.getInt("HOME_CATALOG_PADDING_KEY", 0),
                R.id.fragment_catalog_container,
                openingMode,
                getChildFragmentManager()
            );
        } else {
            reloadState = false;
        }

        // Default to the first element.
        items = (ArrayList<CatalogDisplayState>) getArguments()
            .getSerializable("CATALOG_ITEM_KEY");
        // newInstance refused an empty list, so index 0 exists for fragments created through it.
        defaultItem = items.get(0);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the background path written by onSaveInstanceState. On a fresh start it
            // stays null until setItemAt picks one.
            catalogBackgroundUrl = savedInstanceState.getString("CATALOG_BACKGROUND_KEY");
        }
    }

    @Override
    public final View onCreateView(
        final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState
    ) {

        // Inflated without attaching to the container, as a fragment view must be; the container
        // is used only for layout params.
        final View v = inflater.inflate(R.layout.fragment_catalog, container, false);
        // ViewHolder.onAttach builds only the button group; searchHints is assigned just below.
        viewHolder.attach(v, savedInstanceState);

        // R.bool.is_tablet decides modality: a phone counts as modal.
        final boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        final boolean isModal = !isTablet;
        final boolean isInModalDrawer = openingMode.equals(OpeningMode.DRAWER);
        // isVisualization holds in VISUALIZATION mode or when the fragment is opened in the drawer
        // on a phone, and it becomes SearchHints' isVertical. For example, a DRAWER opening on a
        // phone gives true whatever the display mode, while on a tablet it needs VISUALIZATION.
        final boolean isVisualization =
            controller.getDisplayMode() == DisplayMode.VISUALIZATION
                || (isInModalDrawer && isModal);
        final CatalogFragment2 fragment = this;
        // The three callbacks are passed as openListener, resetListener and closeListener. The
        // first hides the panel while the view is attached and the hints are visible, setting the
        // CATEGORY_CHILDREN filter first when the hints show a category view. The second resets
        // the search and clears the hints. The third only hides the panel.
        viewHolder.searchHints = new SearchHints(
            controller.getSearchFactory().search,
            v,
            isVisualization,
            () -> {
                if (fragment.viewHolder.attached && fragment.viewHolder.searchHints.visible) {
                    if (fragment.viewHolder.searchHints.isCategoryView()) {
                        fragment.productListView.setFilters(
                            new AppSettings.Section[]{AppSettings.Section.CATEGORY_CHILDREN}
                        );
                    }
                    fragment.setSearchVisible(
                        false, AnimationMode.ANIMATE
                    );
                }
            },
            () -> {
                fragment.controller.getSearchFactory().search.reset();
                fragment.viewHolder.searchHints.clear();
            },
            () -> fragment.setSearchVisible(false, AnimationMode.ANIMATE)
        );

        // In visualization mode the root view takes the fixed visualization_catalog_width instead
        // of the width from its layout.
        if (controller.getDisplayMode() == DisplayMode.VISUALIZATION) {
            v.getLayoutParams().width = getResources()
                .getDimensionPixelOffset(R.dimen.visualization_catalog_width);
        }

        // Only the back button is bound here. The search and see-all listeners are bound in
        // accept, together with the state they must act on.
        viewHolder.buttons.getButton(Id.BACK).setOnClickListener(
            BackButtonListener.create(this)
        );

        // refreshState reads the button bar's height, which an Android view reports as 0 before
        // layout, so it is deferred through runWhenLaidOut. The saved state goes with it, and
        // whether that state is null tells a restore from a fresh start.
        ViewAnimations.runWhenLaidOut(v, RefreshRunnable.create(this, savedInstanceState));

        return v;
    }

    /* package protected */ static void refreshState(
        final CatalogFragment2 fragment,
        final Bundle savedInstanceState
    ) {
        // Static and package visible so RefreshRunnable can call it. It does nothing if the view
        // is no longer attached when the deferred call runs.
        if (fragment.viewHolder.attached) {
            // bottomHeight only grows: it keeps the largest button-bar height seen. For example, a
            // stored 120 and a measured 96 leave 120, while a measured 140 raises it to 140; the
            // hints are scrolled to this value below.
            fragment.controller
                .getSearchFactory().bottomHeight =
                Math.max(
                    fragment.controller.getSearchFactory().bottomHeight,
                    fragment.viewHolder.buttons.layout.getHeight()
                );
            // clearIfEmpty is told whether this is a restore. When it returns true, every item is
            // pushed in order and the last flag is false only for the final item; with 3 items the
            // flags are true, true, false.
            if (fragment.controller.getSearchFactory().navigationFragment.clearIfEmpty(
                savedInstanceState != null
            )) {
                final NavigationStack stack = fragment.controller
                    .getSearchFactory().navigationFragment;
                for (
                    int i = 0;
                    i < fragment.items.size();
                    i++
                ) {
                    final CatalogDisplayState item =
                        fragment.items.get(i);
                    stack
                        .push(
                            item,
                            false,
                            i != (fragment.items.size() - 1)
                        );
                }
            }
            // Stack already has an element, display the last element given to the
            // fragment
            else if (fragment.items.size() > 1) {
                ((NavigationStack) fragment.controller
                    .getSearchFactory().navigationFragment).push(
                        fragment.items.get(
                            fragment.items.size() - 1
                        ),
                        false,
                        false
                    );
            }
            // Only one item given: display the root
            else {
                // Reached when clearIfEmpty returned false and exactly one item was given.
                fragment.controller.showRoot();
            }

            // In every branch the hints are cleared and scrolled to the updated bottomHeight after
            // the stack has changed.
            fragment.viewHolder.searchHints.clear();
            fragment.viewHolder.searchHints.scrollTo(
                fragment.controller.getSearchFactory().bottomHeight
            );
        }
    }

    @Override
    public final void onDestroyView() {
        // ViewHolder.onDetach nulls buttons and searchHints before super runs, so later controller
        // callbacks depend on the attached check to skip them.
        viewHolder.detach();
        super.onDestroyView();
    }

    @Override
    public final void onCommentsSelected() {
        // Shows the search panel and adds the SEARCH action, but only while a view exists.
        if (viewHolder.attached) setSearchVisible(true, AnimationMode.ANIMATE);
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Saves the current background path, which may be null, for onCreate to restore.
        outState.putString("CATALOG_BACKGROUND_KEY", catalogBackgroundUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDetach() {
        // removeListener must run while controller is still set. After this, SearchHints falls
        // back to defaultItem.
        controller.removeListener(this);
        controller = null;
        super.onDetach();
    }

    @Override
    public final boolean isSelected() {
        // Calling this has side effects: it runs handleBack, which may hide the search panel or
        // pop the navigation stack.
        return handleBack();
    }

    @Override
    public final boolean isEnabled() {
        // Same as isSelected: each call performs the back step and reports whether it was
        // consumed.
        return handleBack();
    }

    /**
     * Back first closes a search panel that is both visible and activated, and only otherwise pops
     * the navigation stack, returning pop's result. Without a view, nothing is consumed and the
     * result is false.
     */
    private boolean handleBack() {
        boolean isHandled = false;
        if (viewHolder.attached) {
            if (viewHolder.searchHints.visible
                && controller.getSearchFactory().search.isActivated()) {
                setSearchVisible(false, AnimationMode.ANIMATE);
                isHandled = true;
            } else {
                isHandled = controller.getSearchFactory().navigationFragment.pop();
            }
        }
        return isHandled;
    }

    @Override
    public final boolean matches(final Object screenId) {
        String superTag = null;
        // For the two catalog screen ids, this shows the matching showcase overlay with no anchor
        // view and returns true without consulting the base class. Every other id goes to
        // super.matches.
        if ("CATALOG_SCREEN_CATEGORY_ID".equals(screenId)) {
            superTag = "CATALOG_SCREEN_CATEGORY_ID";
        } else if ("CATALOG_SCREEN_FURNITURES_ID".equals(screenId)) {
            superTag = "CATALOG_SCREEN_FURNITURES_ID";
        }

        final boolean result;
        if (superTag != null) {
            final int showcaseTextRes;
            // superTag picks the showcase text and is also passed as the last argument of
            // ShowcaseHelper.show.
            if ("CATALOG_SCREEN_CATEGORY_ID".equals(superTag)) {
                showcaseTextRes = R.string.showcase_catalog_categories;
            } else {
                showcaseTextRes = R.string.showcase_catalog_furnituress;
            }
            ShowcaseHelper.show(
                getActivity(),
                Optional.<View>absent(),
                R.layout.showcase_catalog_common,
                showcaseTextRes,
                superTag
            );
            result = true;
        } else {
            result = super.matches(screenId);
        }
        return result;
    }

    @Override
    public final boolean shouldReloadState() {
        // Fixed in onAttach from the arguments, and false when there were none.
        return reloadState;
    }

    private void setSearchVisible(
        final boolean isSearchVisible,
        final AnimationMode animationMode
    ) {
        // Panel visibility and the controller's SEARCH action are kept in step: showing the panel
        // adds the action, hiding it removes the action.
        if (viewHolder.attached) {
            viewHolder.searchHints.setVisible(isSearchVisible, animationMode);
            if (isSearchVisible) {
                controller.addSearch(NavigationAction.SEARCH);
            } else {
                controller.removeSearch(NavigationAction.SEARCH);
            }
        }
        // The keyboard is hidden on every call, including when no view is attached and when the
        // search is being shown.
        ViewAnimations.hideKeyboard(getActivity().getCurrentFocus());
    }

    @Override
    public final void setItemAt(final Object viewModel, final int position) {
        // Chooses the page background, syncs the search panel with the stack top and, in drawer or
        // fullscreen mode, refreshes the title. viewModel must be a CatalogDisplayState.
        final CatalogDisplayState displayedState = (CatalogDisplayState) viewModel;

        // Background calls happen only when the state has a company that displays a catalog
        // background; otherwise setBackground is not called at all.
        if ((displayedState.company != null)
            && (displayedState.company.isDisplayCatalogBackground())) {
            // The order is: category photo (a category whose id is not -1 and that has a photo),
            // then the company's catalog background with a non-null URL, then the default. A
            // category photo that resolves to null also falls through to the company background.
            if ((displayedState.category.isPresent())
                && (displayedState.category.get().id() != -1)
                && (displayedState.category.get().photo().isPresent())) {
                catalogBackgroundUrl = FileCache.resolvePath(
                    displayedState.category.get().photo().get().url()
                );
            } else {
                // Cleared so the check below falls through and the saved path does not keep an
                // earlier category's photo.
                catalogBackgroundUrl = null;
            }
            if (catalogBackgroundUrl != null) {
                // Custom background for category
                CatalogBackgroundFragment.setBackground(
                    getChildFragmentManager(),
                    catalogBackgroundUrl,
                    position
                );
            } else {
                final Optional<Photo> catalogBackground = displayedState.company
                    .getCatalogBackground();
                if (!catalogBackground.isPresent() || catalogBackground.get().url() == null) {
                    // Default background
                    CatalogBackgroundFragment.setBackground(getChildFragmentManager(), position);
                } else {
                    // Custom background for catalog
                    CatalogBackgroundFragment.setBackground(
                        getChildFragmentManager(),
                        FileCache.resolvePath(catalogBackground.get().url()),
                        position
                    );
                }
            }
        }

        // The search panel is shown exactly when the stack top is in SEARCH_RESULTS mode. This
        // runs on every call, not only when a background applies.
        setSearchVisible(
            controller.getSearchFactory().navigationFragment.top().displayMode ==
                CatalogDisplayState.DisplayMode.SEARCH_RESULTS,
            AnimationMode.ANIMATE
        );
        // Title and icon are updated only in the DRAWER and FULLSCREEN display modes.
        if (controller.getDisplayMode().equals(DisplayMode.DRAWER)
            || controller.getDisplayMode().equals(DisplayMode.FULLSCREEN)) {
            updateTitle();
            int icon = 0;
            // The ROOT icon applies in FULLSCREEN at the stack root unless the top is a datasheet.
            // For example, a fullscreen root showing DIRECT_CHILDREN gives ROOT, while the same
            // with DATASHEET, or any DRAWER state, gives DEFAULT.
            if (controller.getDisplayMode().equals(DisplayMode.FULLSCREEN)
                && controller.getSearchFactory().navigationFragment.isRoot()
                && !controller
                    .getSearchFactory().navigationFragment.top().displayMode
                    .equals(CatalogDisplayState.DisplayMode.DATASHEET)) {
                icon = CatalogActivityHost.ActivityTab.ROOT;
            }
            setTitleResource(icon == 0 ? CatalogActivityHost.ActivityTab.DEFAULT : icon);
        }
    }

    @Override
    public final void accept(final Object viewModel) {
        // Rebuilds the bottom buttons from the controller's action visibility. The state passed in
        // (token) is captured by the search and see-all listeners created here.
        final CatalogDisplayState token = (CatalogDisplayState) viewModel;
        if (viewHolder.attached) {
            // The back button's label and icon depend on previous(). With no earlier state it
            // becomes a close button; otherwise it names the state one step back.
            final boolean backPossible = controller
                .getSearchFactory()
                .actions
                .isVisible(NavigationAction.BACK);
            viewHolder.buttons.setButtonVisible(Id.BACK, backPossible);
            if (backPossible) {
                final CatalogDisplayState backState = controller
                    .getSearchFactory().navigationFragment.previous();
                final Button backButton = (Button) viewHolder.buttons.getButton(Id.BACK);
                if (backState == null) {
                    backButton.setText(
                        getString(R.string.catalog_back_button_close)
                    );
                    backButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_action_close,
                        0,
                        0,
                        0
                    );
                } else {
                    backButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_action_previous,
                        0,
                        0,
                        0
                    );
                    // Catalog lists and main categories use the catalogs home label; otherwise the
                    // previous category's label is used, and failing that its catalog's label.
                    if (backState.displayType == DisplayType.MAIN_CATEGORIES
                        || backState.displayType == DisplayType.CATALOGS) {
                        backButton.setText(getString(R.string.home_primary_button_catalogs));
                    } else if (backState.category.isPresent()) {
                        backButton.setText(Labels.categoryLabel(getContext(), backState.category.get()));
                    } else {
                        backButton.setText(Labels.catalogLabel(getContext(), backState.catalog));
                    }
                }
            }
            final boolean searchPossible =
                controller.getSearchFactory().actions.isVisible(
                    NavigationAction.SEARCH
                );
            viewHolder.buttons.setButtonVisible(Id.SEARCH, searchPossible);
            if (searchPossible) {
                // A new listener is set on every accept, so a click acts on this call's state and
                // not an earlier one.
                viewHolder.buttons.getButton(Id.SEARCH).setOnClickListener(
                    SearchClickListener.create(this, token)
                );
                final Tintable searchButton =
                    (Tintable) viewHolder.buttons.getButton(Id.SEARCH);
                // Amber tints mark an activated search and opaque tints mark the rest; background,
                // top colour and drawable are always tinted together.
                if (controller
                        .getSearchFactory().actions
                        .isActivated(NavigationAction.SEARCH)) {
                    searchButton.setBackgroundTint(
                        TextUtils2.getColorStateList(getContext(), R.color.buttons_background_amber)
                    );
                    searchButton.setTopColor(
                        TextUtils2.getColorStateList(getContext(), R.color.button_amber_top_color)
                    );
                    searchButton.setDrawableTint(
                        TextUtils2.getColorStateList(getContext(), R.color.button_amber_top_color)
                    );
                } else {
                    searchButton.setBackgroundTint(
                        TextUtils2.getColorStateList(
                            getContext(),
                            R.color.buttons_background_opaque
                        )
                    );
                    searchButton.setTopColor(
                        TextUtils2.getColorStateList(
                            getContext(),
                            R.color.buttons_background_opaque_top_color
                        )
                    );
                    searchButton.setDrawableTint(
                        TextUtils2.getColorStateList(
                            getContext(),
                            R.color.buttons_background_opaque_top_color
                        )
                    );
                }
            }
            final boolean seeAllPossible = controller
                .getSearchFactory()
                .actions
                .isVisible(NavigationAction.SEE_ALL);
            viewHolder.buttons.setButtonVisible(Id.SEE_ALL, seeAllPossible);
            if (seeAllPossible) {
                // Like search, the see-all listener is rebound each time with the current state.
                viewHolder.buttons
                    .getButton(Id.SEE_ALL)
                    .setOnClickListener(
                        SeeAllClickListener.create(
                            this,
                            token
                        )
                    );
            }
        }
    }

    @Override
    public final void notifyChanged() {
        // Hint fields are refreshed only while a view exists.
        if (viewHolder.attached) {
            viewHolder.searchHints.refresh();
        }
    }

    @Override
    public final void updateTitle() {
        // Joins one label per navigation-stack state into a linked title, with ItemCopier supplied
        // to copy states. The lambda maps each state's display mode to its label.
        final CatalogFragment2 fragment = this;
        setTitleText(
            Labels.joinWithLinks(
                getContext(),
                controller,
                controller.getSearchFactory().navigationFragment,
                state -> {
                    String label = "";
                    final Optional<Category> category = state.category;
                    switch (state.displayMode) {
                        case DIRECT_CHILDREN:
                            // Main categories use the catalogs home label; otherwise the category
                            // label is used, and failing that the catalog label.
                            if (state.displayType
                                == CatalogDisplayState.DisplayType.MAIN_CATEGORIES) {
                                label = fragment.getString(
                                    R.string.home_primary_button_catalogs
                                );
                            } else if (category.isPresent()) {
                                label = Labels.categoryLabel(
                                    fragment.getContext(),
                                    category.get()
                                );
                            } else {
                                label = Labels.catalogLabel(
                                    fragment.getContext(),
                                    state.catalog
                                );
                            }
                            break;
                        case ALL_CHILDREN:
                            label = fragment.getString(
                                R.string.catalog_all_items_title
                            );
                            break;
                        case DATASHEET:
                            // A datasheet title prefers the search query, then the shortened
                            // furniture name of its configuration, then an ellipsis.
                            if (state.searchQuery.isPresent()) {
                                label = state.searchQuery.get();
                            } else {
                                final Optional<Configuration> buildable =
                                    state.getConfiguration();
                                if (buildable.isPresent()) {
                                    label = Labels.shortenName(
                                        fragment.getContext(),
                                        buildable.get().furniture().name(),
                                        null
                                    );
                                } else {
                                    label = "...";
                                }
                            }
                            break;
                        case SEARCH_RESULTS:
                            label = fragment.getString(
                                R.string.catalog_search_title
                            );
                            break;
                        case SPRINGBOARD:
                        case CATALOGS_FOR_SEARCH:
                        case CATALOGS:
                            label = fragment.getString(R.string.home_primary_button_catalogs);
                            break;
                        case COLLECTION:
                        case COLLECTION_FOR_REPLACEMENT:
                            // A collection with an empty name falls back to the catalog label, the
                            // same as a missing collection.
                            if (state.collection.isPresent()
                                && (!state.collection.get().name().isEmpty())) {
                                label = Labels.collectionLabel(
                                    fragment.getContext(),
                                    state.collection.get()
                                );
                            } else {
                                label = Labels.catalogLabel(
                                    fragment.getContext(),
                                    state.catalog
                                );
                            }
                            break;
                        case PARAMETRIC_DIMENSIONS:
                            label = fragment.getString(
                                R.string.catalog_parametric_dimensions_title
                            );
                            break;
                        case PARAMETRIC_ITEM_COUNT:
                            label = fragment.getString(
                                R.string.catalog_parametric_dimensions_itemcount
                            );
                            break;
                        // Modes not listed above still get the catalog label, and an error report
                        // carrying the category is sent through productListView.onReport.
                        default:
                            label =
                                Labels.catalogLabel(
                                    fragment.getContext(),
                                    state.catalog
                                );
                            fragment.productListView.onReport(
                                ReportBuilder
                                    .error(
                                        new IllegalArgumentException(
                                            "Display mode not supported by "
                                                + "clickable "
                                                + "title"
                                        )
                                    )
                                    .withCategory(category)
                                    .report
                            );
                            break;
                    }
                    return label;
                },
                ItemCopier.getInstance()
            )
        );
    }

    /**
     * Keys of the button map built in ViewHolder.onAttach, used with the button group's getButton
     * and setButtonVisible.
     */
    private enum Id {
        BACK,
        SEARCH,
        SEE_ALL,
    }

    private static final class ViewHolder extends ViewPresenter {
        private BaseFragmentContract.ButtonGroup buttons;
        private SearchHints searchHints;

        @Override
        public final void onAttach(final View v, final Bundle savedInstanceState) {
            // The bottom-bar button group slides in and out vertically and holds the three buttons
            // keyed by Id.
            final Map<Object, View> buttonMap = Maps.newHashMap();
            buttonMap.put(Id.BACK, v.findViewById(R.id.fragment_catalog_back_button));
            buttonMap.put(Id.SEARCH, v.findViewById(R.id.fragment_catalog_search_button));
            buttonMap.put(Id.SEE_ALL, v.findViewById(R.id.fragment_catalog_all_button));
            buttons =
                new BaseFragmentContract.ButtonGroup(
                    v.findViewById(R.id.fragment_catalog_bottom_buttons),
                    AnimationType.SLIDE_IN_VERTICAL,
                    AnimationType.SLIDE_OUT_VERTICAL_DOWN,
                    buttonMap
                );
        }

        @Override
        public final void onDetach() {
            // Both references are dropped when the view goes, so the holder keeps nothing of the
            // old view tree.
            buttons = null;
            searchHints = null;
        }
    }

    /**
     * Search-field panel for the catalog's furniture search. Every Field it receives is cast to
     * FurnitureField, and its fields and hints follow the catalog on top of the stack.
     */
    private final class SearchHints extends BaseFragmentContract.SearchFieldsBase {
        @Override
        protected final String getLabel(final Context context, final Field field) {
            // The label and second label both come from the product sheet field's searchName,
            // called with true and false respectively.
            return ((FurnitureField) field)
                .productSheetField
                .searchName(true);
        }

        @Override
        protected final String getSecondLabel(final Context context, final Field field) {
            return ((FurnitureField) field)
                .productSheetField
                .searchName(false);
        }

        @Override
        protected final String getPlaceholder(final Context context, final Field field) {
            // The cast to FurnitureField selects the private getHint overload; without it, this
            // call would resolve to the overriding getHint and recurse.
            return getHint(context, (FurnitureField) field);
        }

        @Override
        protected final String getHint(final Context context, final Field field) {
            // Uses the same overload selection as getPlaceholder, so the placeholder and the hint
            // are the same text.
            return getHint(context, (FurnitureField) field);
        }

        @Override
        protected final int columnSpan(final Field field, final boolean isVertical) {
            final FurnitureField furnitureField = (FurnitureField) field;
            // Vertical layouts and MINMAX fields span two columns, others one. For example, a
            // horizontal MINMAX field is two columns by one row, and a horizontal non-MINMAX field
            // is one by one.
            return isVertical ||
                    furnitureField.searchType.equals(FieldSearchType.MINMAX)
                ? 2
                : 1;
        }

        @Override
        protected final int rowSpan(final Field field, final boolean isVertical) {
            // Rows double only in the vertical layout.
            return isVertical ? 2 : 1;
        }

        private SearchHints(
            final FurnitureSearch search,
            final View v,
            final boolean isVertical,
            final ScrollCallback openListener,
            final ScrollCallback resetListener,
            final ScrollCallback closeListener
        ) {
            super(
                search,
                v,
                isVertical,
                openListener,
                resetListener,
                closeListener
            );
        }

        @Override
        protected final List<FurnitureField> getFields() {
            // Fields come from the catalog on top of the stack, or from defaultItem's catalog when
            // onDetach has nulled the controller or top returns null.
            final CatalogDisplayState currentDisplayed =
                controller == null
                    ? null
                    : controller.getSearchFactory().navigationFragment.top();
            return DataLayerFactory
                .furnitures().searchFields(
                    (currentDisplayed == null)
                        ? defaultItem.catalog
                        : currentDisplayed.catalog
                );
        }

        private String getHint(final Context context, final FurnitureField field) {
            // Uses the same fallback as getFields. When there is neither a top state nor a default
            // catalog, it throws.
            final CatalogDisplayState currentDisplayed =
                controller == null
                    ? null
                    : controller.getSearchFactory().navigationFragment.top();
            final CatalogDisplayState displayed = currentDisplayed == null
                ? defaultItem : currentDisplayed;
            final Catalog catalog = displayed == null
                ? null : displayed.catalog;
            if (catalog == null) {
                throw new IllegalArgumentException(
                    "Could not generate hints : no catalog found"
                );
            }
            final String placeholder;
            // Predefined fields get a localized placeholder or one of the catalog's dimension
            // names, and any other predefined kind throws. Fields that are not predefined get an
            // empty placeholder.
            if (field.predefined.isPresent()) {
                switch (field.predefined.get()) {
                    case COLLECTION:
                        placeholder =
                            context.getString(R.string.catalog_search_collection);
                        break;
                    case NAME:
                        placeholder = context.getString(R.string.catalog_search_name);
                        break;
                    case REFERENCE:
                        placeholder =
                            context.getString(R.string.catalog_search_reference);
                        break;
                    case PROVIDER:
                        placeholder =
                            context.getString(R.string.catalog_search_provider);
                        break;
                    case DIMENSION_X:
                        placeholder = catalog.xDimensionName();
                        break;
                    case DIMENSION_Y:
                        placeholder = catalog.yDimensionName();
                        break;
                    case DIMENSION_Z:
                        placeholder = catalog.zDimensionName();
                        break;
                    default:
                        throw new IllegalArgumentException(
                            "Unknown search field : " + field.predefined.get()
                        );
                }
            } else {
                placeholder = "";
            }
            return placeholder;
        }
    }
}
