/*
 * Shows one furniture configuration as a datasheet: a vertical list of description tabs, and
 * optionally a review or album child fragment laid over it in the description container.
 * newInstance packs the catalog item and opening mode into arguments. onAttach unpacks them,
 * resolves the catalog view and its configuration presenter, and loads the selected configuration.
 * onStart then calls loadContent, which turns the draft's articles into adapter items; the adapter
 * calls back onTabAction to bind each tab's holder. The callbacks onHide, onLoad, onPageSelected
 * and onRefresh move popUpState between HIDDEN, COMMENTS and ALBUM, adding or removing the
 * matching child fragment, and isSelected reports whether a pop-up state was active.
 */
package com.talrerel.osmose.android.activities.description;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.DescriptionAdapter;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.presentation.catalog.listeners.BackListener;
import com.talrerel.osmose.android.catalog.listeners.ConfigurationView;
import com.talrerel.osmose.android.catalog.listeners.LifecycleListener;
import com.talrerel.osmose.android.catalog.listeners.PageListener;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.recycler.LayoutManagerCachingLinear;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.android.util.views.BookmarkButton;
import com.talrerel.osmose.android.util.views.ButtonFactory;
import com.talrerel.osmose.android.util.views.ShowcaseHelper;
import com.talrerel.osmose.core.analytics.AnalyticsSink;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.model.objects.server.FCollection;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.List;

/**
 * The adapter's description callbacks and the page, back and lifecycle listener methods all land
 * here. They share presenter, catalogHolder, views and popUpState.
 */
public final class FurnitureDescriptionFragment extends BaseFragment
        implements DescriptionAdapter.DescriptionListener, PageListener, BackListener, LifecycleListener {

    /**
     * Static, so every instance shares these options. They fit-center the photo and scale its
     * decoded size by TextUtils2.memoryScale, and loadContent applies them to the main photo
     * request.
     */
    private static final com.bumptech.glide.request.RequestOptions imageOptions = PhotoUtils.getRequestOptions(PhotoStyle.FIT_CENTER)
            .sizeMultiplier(TextUtils2.memoryScale);

    /**
     * Saved states
     */
    private static final String POPUP_STATE_KEY = "FurnitureDescriptionFragmentPopUpState";

    /**
     * Fragment Tags
     */
    private static final String REVIEW_FRAGMENT_TAG = "FurnitureReviewFragmentTag";

    /**
     * Tag for the album child fragment, so onRefresh can find and remove the instance added by
     * onPageSelected.
     */
    private static final String ALBUM_FRAGMENT_TAG = "FurnitureAlbumFragmentTag";

    /**
     * Fragment args
     */
    private static final String DATASHEET_CATALOG_ITEM_KEY = "DATASHEET_CATALOG_ITEM_KEY";

    /**
     * Records which child fragment, if any, covers the description container. HIDDEN means neither
     * the review nor the album fragment was added by this class.
     */
    private enum PopUpState {
        HIDDEN,
        COMMENTS,
        ALBUM
    }

    /**
     * Fragment
     */
    private ConfigurationView presenter;
    /**
     * Set in onAttach and set back to null in onDetach, so callbacks that run after detach would
     * dereference null.
     */
    private CatalogView catalogHolder;
    /**
     * Deserialized from the arguments in onAttach. loadContent writes the current draft
     * configuration back into the second slot of its selectedConfiguration.
     */
    private CatalogDisplayState catalogItem;

    /**
     * Created in onCreate with this fragment as both of its listeners, so it already exists when
     * onCreateView registers the recycler.
     */
    private DescriptionAdapter adapter;
    /**
     * One holder per fragment instance, reused across view recreations. attach in onCreateView and
     * detach in onDestroyView toggle its attached flag, which every view-touching method checks
     * first.
     */
    private final DescriptionDetailsFragment views = new DescriptionDetailsFragment();

    /**
     * States
     */
    private PopUpState popUpState = PopUpState.HIDDEN;

    // ======================
    // == Lifecycle
    // ======================

    public static FurnitureDescriptionFragment newInstance(
            CatalogDisplayState catalogItem, ActivityScreen.ScreenDestination targetedController
    ) {
        // Factory that keeps all state in the arguments Bundle, so the fragment can be rebuilt
        // from the same catalog item and controller after recreation.
        FurnitureDescriptionFragment fragment = new FurnitureDescriptionFragment();

        Bundle arguments = new Bundle();
        // Opens in DRAWER mode when the targeted controller reports isInDrawer, and in NORMAL mode
        // otherwise.
        putOpeningArguments(arguments, (targetedController.isInDrawer()) ? OpeningMode.DRAWER : OpeningMode.NORMAL,
                            targetedController);
        arguments.putSerializable(DATASHEET_CATALOG_ITEM_KEY, catalogItem);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // Runs before onCreate, so presenter and catalogHolder are ready before any view work or
        // popUpState restore happens.
        super.onAttach(context);

        // Load catalog item.
        catalogItem = (CatalogDisplayState) getArguments().getSerializable(DATASHEET_CATALOG_ITEM_KEY);

        // The screen found for targetedController is cast to CatalogView, so the controller must
        // resolve to one.
        catalogHolder = (CatalogView) productListView.getScreen(targetedController);
        presenter = catalogHolder.getConfigurationView();
        // The presenter is cleared before this fragment registers with it, so it starts with no
        // draft left over from an earlier selection.
        presenter.onClear();
        presenter.onSelect(this);
        // The id passed is the first element of the selected configuration pair.
        // selectedConfiguration must be present, because the absent branch makes orNull return
        // null and longValue cannot unbox it.
        presenter.onConfigurationLoaded(((Long) (catalogItem.selectedConfiguration.isPresent()
                                ? Optional.of(catalogItem.selectedConfiguration.get().first)
                                : Optional.absent()).orNull()).longValue(), catalogHolder.getParametricInformation());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // popUpState survives recreation through POPUP_STATE_KEY. A missing or null entry falls
        // back to HIDDEN.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            popUpState = (PopUpState) savedInstanceState.getSerializable(POPUP_STATE_KEY);
            if (popUpState == null) {
                popUpState = PopUpState.HIDDEN;
            }
        }

        // The adapter is built once per fragment instance, not per view, so it outlives
        // onDestroyView and is handed to each new recycler.
        adapter = new DescriptionAdapter(this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the framework adds the returned root to the container
        // itself.
        View root = inflater.inflate(R.layout.fragment_description, container, false);

        // attach binds the holder's views, including recyclerView, so nothing below may touch
        // views before this call.
        views.attach(root, savedInstanceState);

        // Set layout manager.
        registerRecycler(RecyclerUtils.createWithLayoutManager(new LayoutManagerCachingLinear(views.recyclerView
                                                                                       .getContext(),
                                                                               LinearLayoutManager.VERTICAL, false),
                                                views.recyclerView, adapter));
        // Update the parallax on scroll.
        views.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // The third parameter is the vertical scroll delta for this event, here named
            // displacement.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int displacement) {
                // Scroll events can arrive while views are detaching, so without this check
                // applyParallax would run on a detached holder.
                if (views.attached) {
                    int firstVisibleItemPosition =
                            ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    // Whenever position 0 is on screen, the sentinel Integer.MIN_VALUE replaces
                    // the delta. So a 12-pixel scroll that leaves the first item visible passes
                    // MIN_VALUE, not 12.
                    if (firstVisibleItemPosition == 0) {
                        // The first item is visible: pass Integer.MIN_VALUE instead.
                        displacement = Integer.MIN_VALUE;
                    }
                    views.applyParallax(displacement);
                }
            }
        });
        // Runs once before any scroll event, with zero displacement.
        views.applyParallax(0);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Detaching before super clears the attached flag. Later scroll callbacks, loadContent,
        // setFilters and the pop-up transactions then skip their view work.
        views.detach();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no configuration in the draft, nothing is loaded here; the list stays empty until
        // loadContent is called another way.
        if (presenter.getDraft().hasConfiguration()) {
            loadContent();
        }
    }

    @Override
    public void onStop() {
        // Element visualization stats.
        if (presenter.getDraft().hasConfiguration()) {
            // Pairs with recordStart in loadContent. Usage is tracked on every stop while a
            // configuration exists, in DATASHEET mode.
            AnalyticsTracker.trackFurnitureUsage(
                    AnalyticsSink.AnalyticsMode.DATASHEET,
                    presenter.getDraft().configuration.furniture()
                                                 );
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pop-up state is saved. The child fragments themselves are restored by the child
        // FragmentManager.
        outState.putSerializable(POPUP_STATE_KEY, popUpState);
    }

    @Override
    public void onDetach() {
        // Undoes onAttach: this fragment is removed as a catalog listener and deselected on the
        // presenter, and both references are dropped.
        catalogHolder.removeListener(this);
        catalogHolder = null;
        presenter.onDeselect(this);
        presenter = null;
        super.onDetach();
    }

    // ======================
    // == BaseScreenFragment
    // ======================

    @Override
    public boolean isRefreshEnabled() {
        // Pull-to-refresh stays off for this screen.
        return false;
    }

    @Override
    public void refreshScreen() {
        // Chooses the help key by whether the furniture is displayable. productListView.showHelp
        // is asked only when AppPreferences says that help has not been dismissed.
        super.refreshScreen();

        if (presenter.getDraft().configuration.furniture().isDisplayable()) {
            if (AppPreferences.shouldShowHelp("FURNITURE_SCREEN_VISUALIZE_ID")) {
                productListView.showHelp("FURNITURE_SCREEN_VISUALIZE_ID");
            }
        } else {
            if (AppPreferences.shouldShowHelp("FURNITURE_SCREEN_NOVISUALIZE_ID")) {
                productListView.showHelp("FURNITURE_SCREEN_NOVISUALIZE_ID");
            }
        }
    }

    @Override
    public boolean matches(Object key) {
        // Returns true after showing the showcase for either of the two furniture help keys. Any
        // other key shows nothing and returns false.
        boolean result = true;
        if ("FURNITURE_SCREEN_VISUALIZE_ID".equals(key)) {
            ShowcaseHelper.show(getActivity(), Optional.absent(), R.layout.showcase_details_visualize,
                                R.string.showcase_description_visualize, "FURNITURE_SCREEN_VISUALIZE_ID");
        } else if ("FURNITURE_SCREEN_NOVISUALIZE_ID".equals(key)) {
            ShowcaseHelper.show(getActivity(), Optional.absent(), R.layout.showcase_details_novisualize,
                                R.string.showcase_description_novisualize, "FURNITURE_SCREEN_NOVISUALIZE_ID");
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Acts only when BOOKMARKS is among the sections, views are attached and the draft has a
     * configuration. onShow calls it with no sections at all.
     */
    @Override
    public void setFilters(AppSettings.Section... filters) {
        // Refresh bookmark state.
        if (CatalogActivityHost.hasSection(AppSettings.Section.BOOKMARKS, filters) &&
            views.attached &&
            presenter.getDraft().hasConfiguration()) {

            // Find Details & Reviews tabs.
            for (DescriptionAdapter.DescriptionTab tab : presenter.getDraft().articles) {
                // Only the DETAILS and COMMENTS tabs are refreshed here; DETAILS holds the
                // bookmark button whose state may have changed.
                if (tab.tab == FurnitureDescTabs.DETAILS) {
                    // createItem builds a new item for the tab, and getGlobalPositionOf finds the
                    // position of the matching item currently in the adapter.
                    DescriptionAdapter.DescriptionItem item = adapter.createItem(tab);
                    int previous = adapter.getGlobalPositionOf(item);
                    // A negative position means the tab is not in the adapter at the moment, so
                    // nothing is updated.
                    if (previous >= 0) {
                        views.updateAdapterPosition(previous);
                    }
                } else if (tab.tab == FurnitureDescTabs.COMMENTS) {
                    DescriptionAdapter.DescriptionItem item = adapter.createItem(tab);
                    int previous = adapter.getGlobalPositionOf(item);
                    if (previous >= 0) {
                        views.updateAdapterPosition(previous);
                    }
                }
            }
        }
    }
    // ======================
    // == Content
    // ======================

    @Override
    public void loadContent() {
        // Also reachable from callers other than onStart, so it must return quietly when views are
        // gone.
        if (!views.attached) {
            return;
        }

        // Update current catalog item.
        catalogItem.selectedConfiguration.get()
                                         .second =
                Optional.of(presenter.getDraft().configuration);

        // The catalog holder is reset before stats logging starts and before the list is rebuilt.
        catalogHolder.reset();

        // Start logging statistics.
        AnalyticsTracker.recordStart(AnalyticsSink.AnalyticsMode.DATASHEET,
                                     presenter.getDraft().configuration.furniture());

        // Schedules a screen refresh, which leads to refreshScreen and its help showcase.
        scheduleRefresh();

        // Create adapter items.
        List<DescriptionAdapter.DescriptionItem> list = Lists.newArrayListWithCapacity(presenter.getDraft().articles.size());
        // One item per draft article, kept in article order.
        for (DescriptionAdapter.DescriptionTab tab : presenter.getDraft().articles) {
            DescriptionAdapter.DescriptionItem item = adapter.createItem(tab);
            list.add(item);
        }

        // Set adapter items with some nice paddings.
        if (!list.isEmpty()) {
            // The first spacer, flagged false, uses the top margin when the configuration was
            // modified. Otherwise it uses the items spacer (the host shows the sheet below its toolbar).
            int spacer = (presenter.getDraft().modified)
                         ? getResources().getDimensionPixelOffset(R.dimen.furniture_description_top_margin)
                         : getResources().getDimensionPixelOffset(R.dimen.furniture_description_items_spacer);
            // Two spacer items are appended after the tabs: the first flagged false, the second
            // flagged true with the bottom margin. Three articles become five items; no articles
            // means no spacers and an empty adapter.
            list.add(adapter.new DescriptionItem(false, spacer));
            // The same local is reused for the second spacer's bottom-margin size.
            spacer = getResources().getDimensionPixelOffset(R.dimen.furniture_description_bottom_margin);
            list.add(adapter.new DescriptionItem(true, spacer));
        }
        // Replaces the adapter's whole item list, including the spacers.
        adapter.updateItems(list);

        // Load photo only if the configuration was modified.
        if (presenter.getDraft().modified) {
            // mainPhoto must be present whenever the draft is modified, since get() is called
            // without a check.
            views.photoView.setVisibility(View.VISIBLE);
            // Glide first shows a thumbnail at 0.1 times the requested size while the full image
            // loads, both using imageOptions.
            views.photoView.set(
                    com.bumptech.glide.Glide.with(this)
                      .load(presenter.getDraft().configuration.furniture().mainPhoto().get())
                      .apply(imageOptions)
                      .thumbnail(0.1f)
                               );
        } else {
            views.photoView.setVisibility(View.GONE);
        }
        // The background view is hidden on every load, whether or not the photo is shown.
        views.backgroundView.setVisibility(View.GONE);

        // Reveal views.
        if (views.recyclerView.getVisibility() != View.VISIBLE) {
            // Entrance animations run only while the recycler is not yet visible, so reloading
            // content that is already on screen does not replay them.
            boolean delayed = catalogHolder.getSearchFactory().search.isActivated();
            // An active search adds 100 ms to both delays. With search active the list slides in
            // from 300 ms to 750 ms and the photo fades in from 500 ms to 950 ms; without it, from
            // 200 ms and 400 ms.
            int startDelayInMS = delayed ? 500 : 400;

            int initialDelayMs = delayed ? 300 : 200;
            int exitAnimation = ViewAnimations.AnimationType.SLIDE_OUT_VERTICAL_DOWN;
            int enterAnimation = ViewAnimations.AnimationType.SLIDE_IN_VERTICAL;
            // Overshoot tension 0.5 makes the list slide just past its target and settle back.
            Interpolator customInterpolator = new OvershootInterpolator(0.5f);

            // Hide instantly.
            ViewAnimations.AnimationBuilder hideList =
                    ViewAnimations.AnimationBuilder.of(views.recyclerView, exitAnimation);
            // INSTANT hides put both views into their hidden state at once, so the delayed
            // entrances start from hidden and not from whatever state they were in.
            hideList.mode = ViewAnimations.AnimationMode.INSTANT;
            hideList.start();
            ViewAnimations.AnimationBuilder hidePhoto =
                    ViewAnimations.AnimationBuilder.of(views.photoView, ViewAnimations.AnimationType.FADE_OUT);
            hidePhoto.mode = ViewAnimations.AnimationMode.INSTANT;
            hidePhoto.start();
            // Show with fancy animations :).
            ViewAnimations.AnimationBuilder showList =
                    ViewAnimations.AnimationBuilder.of(views.recyclerView, enterAnimation);
            showList.delay = initialDelayMs;
            showList.interpolator = customInterpolator;
            showList.duration = 450L;
            showList.start();

            ViewAnimations.AnimationBuilder showPhoto =
                    ViewAnimations.AnimationBuilder.of(views.photoView, ViewAnimations.AnimationType.FADE_IN);
            showPhoto.delay = startDelayInMS;
            showPhoto.duration = 450L;
            showPhoto.start();
        }
    }

    /**
     * Binds one tab's view holder. The cast in each case assumes the adapter created the holder
     * type that matches the tab.
     */
    @Override
    public void onTabAction(eu.davidea.viewholders.FlexibleViewHolder viewHolder, DescriptionAdapter.DescriptionTab tab) {
        switch (tab.tab) {
            case DETAILS:
                DescriptionAdapter.DetailsViewHolder holder = (DescriptionAdapter.DetailsViewHolder) viewHolder;
                Context context = getActivity();
                ConfigurationView configurationView = presenter;
                CatalogView host = catalogHolder;
                Configuration configuration = configurationView.getDraft().configuration;

                // Reference, name, price.
                Furniture furniture = configuration.furniture();
                String reference = furniture.reference();
                // These boolean resources are read here to choose the column count below.
                boolean isLandscape = context.getResources().getBoolean(R.bool.is_landscape);
                boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);

                // A null or empty reference hides the row; otherwise the text is the bold
                // reference label, a space, then the reference.
                if ((reference != null) && !reference.isEmpty()) {
                    StringBuilder builder = new StringBuilder(
                            "<b>" + context.getString(R.string.reference) + "</b> ");

                    builder.append(reference);
                    holder.reference.setText(builder);
                } else {
                    holder.reference.setVisibility(View.GONE);
                }

                holder.name.setText(furniture.name());

                // When displayPrice is false, the indicative label, the price and the ecotax rows
                // are all hidden together.
                if (configuration.displayPrice()) {
                    holder.indicativePrice.setVisibility(View.VISIBLE);
                    holder.price.setVisibility(View.VISIBLE);
                    holder.price.setText(configuration.prices().totalAsString());
                    // intValue truncates, so a fractional ecotax total below 1, such as 0.5, gives
                    // 0 and hides the ecotax row.
                    if (configuration.prices().totalEcotax().intValue() > 0) {
                        holder.ecotax.setVisibility(View.VISIBLE);
                        holder.ecotax.setText(configuration.prices().totalEcotaxAsString());
                    } else {
                        holder.ecotax.setVisibility(View.GONE);
                    }
                } else {
                    holder.indicativePrice.setVisibility(View.GONE);
                    holder.price.setVisibility(View.GONE);
                    holder.ecotax.setVisibility(View.GONE);
                }

                // Action container.
                boolean showBookmark = Bookmarks.isEnabled(context);
                boolean cartEnabled = DataLayerFactory.version().isCartDisplayed();

                // Count action button.
                int actionsCount = 0;
                if (showBookmark) {
                    actionsCount++;
                }

                if (cartEnabled) {
                    actionsCount++;
                }

                if (furniture.isDisplayable()) {
                    actionsCount++;
                }

                if (furniture.hasUrl()) {
                    actionsCount++;
                }

                // Columns count.
                int columnsCount;
                // Up to three actions fit one row of three columns. Four actions get four columns
                // on a tablet or in landscape, and two columns on a phone in portrait.
                if (actionsCount <= 3) {
                    columnsCount = 3;
                } else {
                    if (isTablet) {
                        columnsCount = 4;
                    } else {
                        if (isLandscape) {
                            columnsCount = 4;
                        } else {
                            columnsCount = 2;
                        }
                    }
                }
                // Both rows are emptied first, so rebinding a recycled holder does not stack
                // duplicate buttons.
                holder.buttonsContainer1.removeAllViews();
                holder.buttonsContainer2.removeAllViews();
                holder.buttonsContainer1.setWeightSum(columnsCount);
                // The second row appears only when actions exceed columns, and with at most four
                // actions that happens only in the two-column case, which gives two rows of two.
                if (actionsCount <= columnsCount) {
                    holder.buttonsContainer2.setVisibility(View.GONE);
                } else {
                    holder.buttonsContainer2.setVisibility(View.VISIBLE);
                    holder.buttonsContainer2.setWeightSum(columnsCount);
                }

                // Add action buttons.
                actionsCount = 0;
                LayoutInflater layoutInflater = LayoutInflater.from(context);

                // Visualize
                if (furniture.isDisplayable()) {
                    actionsCount++;
                    ViewGroup root = DescriptionDetailsFragment.pickContainer(holder, columnsCount, actionsCount);
                    // Buttons are added in the fixed order visualize, web, cart, bookmark; each is
                    // counted only if its condition holds.
                    root.addView(ButtonFactory.createButton(
                            layoutInflater, root, context.getString(R.string.furniture_visualize),
                            R.drawable.ic_visualization, RemoveFurnitureClickListener.create(host, furniture)
                                                           ));
                }

                // Web
                if (furniture.hasUrl()) {
                    actionsCount++;
                    ViewGroup root = DescriptionDetailsFragment.pickContainer(holder, columnsCount, actionsCount);
                    String url = context.getString(R.string.furniture_web);
                    root.addView(ButtonFactory.createButton(layoutInflater, root, url, R.drawable.ic_web,
                                                            AddFurnitureClickListener.create(host, furniture)));
                }

                // Cart
                if (cartEnabled) {
                    actionsCount++;
                    ViewGroup root = DescriptionDetailsFragment.pickContainer(holder, columnsCount, actionsCount);
                    String cartString = CartResources.getCartString(context, CartResources.CartMessage.recapAddAndCartButton);
                    root.addView(ButtonFactory.createButton(layoutInflater, root, cartString, R.drawable.ic_cart,
                                                            TagClickListener.create(host, furniture)
                                                           ));
                }

                // Bookmark
                if (showBookmark) {
                    actionsCount++;
                    ViewGroup root = DescriptionDetailsFragment.pickContainer(holder, columnsCount, actionsCount);
                    // Inflated from its own layout so it can carry a bookmarked state, taken from
                    // Bookmarks at bind time. setFilters rebinds this tab to refresh it.
                    BookmarkButton button = (BookmarkButton) LayoutInflater.from(context).inflate(
                            R.layout.fragment_description_details_item_bookmark, root, false);
                    button.setText(context.getString(R.string.furniture_bookmarks));
                    button.setBookmarked(Bookmarks.isBookmarked(furniture));
                    button.setOnClickListener(ViewFurnitureClickListener.create(host, furniture));
                    root.addView(button);
                }
                break;

            case DETAILS_MORE:
                // Binding this tab is left entirely to the views helper, given the activity and
                // the presenter.
                views.fillDetails((DescriptionAdapter.MoreInfoViewHolder) viewHolder, getActivity(),
                                  presenter);
                break;

            case COMMENTS:
                DescriptionAdapter.ReviewsViewHolder reviewsHolder = (DescriptionAdapter.ReviewsViewHolder) viewHolder;
                FragmentActivity activity = getActivity();
                ConfigurationView.ConfigurationDraft draft = presenter.getDraft();

                // Header.
                reviewsHolder.reviewsContainer.removeAllViews();
                // With no comments the title switches to the no-reviews text, and both the list
                // and the more control are hidden.
                if (draft.comments.isEmpty()) {
                    reviewsHolder.reviewsTitle.setText(R.string.furniture_no_reviews);
                    reviewsHolder.reviewsContainer.setVisibility(View.GONE);
                    reviewsHolder.reviewsMore.setVisibility(View.GONE);
                } else {
                    reviewsHolder.reviewsTitle.setText(R.string.furniture_reviews);
                    reviewsHolder.reviewsContainer.setVisibility(View.VISIBLE);
                    reviewsHolder.reviewsMore.setVisibility(View.VISIBLE);

                    // Comments, at most three.
                    int commentsCount = 0;
                    for (Comment comment : draft.comments) {
                        if (commentsCount < 3) {
                            View commentView = LayoutInflater.from(activity).inflate(
                                    R.layout.item_comment, reviewsHolder.reviewsContainer, false);
                            ((RatingBar) commentView.findViewById(R.id.item_comment_ratingbar)).setRating(
                                    comment.rating());
                            ((TextView) commentView.findViewById(R.id.item_comment_author)).setText(
                                    comment.author());
                            ((TextView) commentView.findViewById(R.id.item_comment_text)).setText(
                                    comment.text());
                            // Add view to container.
                            reviewsHolder.reviewsContainer.addView(commentView);
                            commentsCount++;
                        } else {
                            break;
                        }
                    }
                }
                break;

            case FULL_DESC:
                DescriptionAdapter.FullDescViewHolder fullDescHolder = (DescriptionAdapter.FullDescViewHolder) viewHolder;
                Furniture furniture2 = presenter.getDraft().configuration.furniture();

                // Collection.
                if (furniture2.hasCollection()) {
                    FCollection collection = furniture2.collection()
                                                                      .get();

                    // The collection title row is shown only when the collection has a non-empty
                    // name.
                    if (!collection.name().isEmpty()) {
                        StringBuilder collectionTitle = new StringBuilder(40);
                        collectionTitle.append("<b>");

                        String title = "";
                        // The label comes from the catalog's collection item name, then its
                        // searchName(false), then the furniture_collection string when both are
                        // empty or the catalog is null.
                        if (furniture2.catalog() != null) {
                            title = furniture2.catalog()
                                              .searchConfiguration().collectionItem.name();
                            if (title.isEmpty()) {
                                title = furniture2.catalog()
                                                  .searchConfiguration().collectionItem.searchName(false);
                            }
                        }

                        if (title.isEmpty()) {
                            collectionTitle.append(fullDescHolder.collectionName.getResources()
                                                                                .getString(
                                                                                        R.string.furniture_collection));
                        } else {
                            collectionTitle.append(title);
                        }
                        // The result reads as the bold label, a space-colon, the closing tag, then
                        // the collection name.
                        collectionTitle.append(" :</b> ").append(collection.name());
                        fullDescHolder.collectionName.setText(collectionTitle.toString());
                        fullDescHolder.collectionName.setVisibility(View.VISIBLE);
                    } else {
                        fullDescHolder.collectionName.setVisibility(View.GONE);
                    }

                    // The technical information row is shown only when the collection provides
                    // that text.
                    if (collection.technicalInformation()
                                  .isPresent()) {
                        fullDescHolder.collectionDescription.setText(
                                collection.technicalInformation()
                                          .get());
                        fullDescHolder.collectionDescription.setVisibility(View.VISIBLE);
                    } else {
                        fullDescHolder.collectionDescription.setVisibility(View.GONE);
                    }
                } else {
                    fullDescHolder.collectionName.setVisibility(View.GONE);
                    fullDescHolder.collectionDescription.setVisibility(View.GONE);
                }

                // Description.
                if (furniture2.description().isPresent()) {
                    fullDescHolder.description.setText(furniture2.description().get());
                    fullDescHolder.description.setVisibility(View.VISIBLE);
                } else {
                    fullDescHolder.description.setVisibility(View.GONE);
                }
                break;

            case ALBUM:
                DescriptionAdapter.AlbumViewHolder albumHolder = (DescriptionAdapter.AlbumViewHolder) viewHolder;

                // Only the count from the callback is passed on to presenter.onCountChanged; the
                // name argument is ignored.
                views.fillAlbum(
                        albumHolder, getActivity(), presenter.getDraft().configuration.furniture(),
                        (name, count) -> presenter.onCountChanged(count));

                break;
        }
    }

    @Override
    public void onCommentsSelected() {
        // Selecting comments makes the presenter cancel, with no change to popUpState here.
        presenter.onCancel();
    }

    @Override
    public void onShow() {
        // Called with no sections, so the bookmark refresh in setFilters runs only if hasSection
        // accepts an empty list.
        setFilters();
    }

    @Override
    public void onHide() {
        // From HIDDEN only, the description container is replaced with a ReviewFragment using zoom
        // animations, and the state moves to COMMENTS; calls in COMMENTS or ALBUM are ignored.
        switch (popUpState) {
            case HIDDEN:
                // Display comments.
                if (views.attached) {
                    FragmentManager fm = getChildFragmentManager();
                    int containerId = R.id.fragment_description_container;
                    ReviewFragment reviewFragment = ReviewFragment.newInstance(targetedController);
                    FragmentTransaction tr = fm.beginTransaction().setCustomAnimations(
                            R.anim.zoom_in_add,
                            R.anim.zoom_out_remove
                                                                            );
                    tr.replace(containerId, reviewFragment, REVIEW_FRAGMENT_TAG)
                      .commit();
                }
                // The state changes even when views are detached and no fragment was added; onLoad
                // then looks the tag up, finds nothing and simply returns to HIDDEN.
                popUpState = PopUpState.COMMENTS;
                break;

            case COMMENTS:
            case ALBUM:
            default:
                // Nothing.
                break;
        }
    }

    @Override
    public void onLoad() {
        // From COMMENTS only, the review fragment is found by its tag, removed with the same zoom
        // animations, and the state returns to HIDDEN.
        switch (popUpState) {
            case COMMENTS:
                // Hide comments.
                if (views.attached) {
                    FragmentManager fm = getChildFragmentManager();
                    Fragment fragment = fm.findFragmentByTag(REVIEW_FRAGMENT_TAG);
                    // A null lookup, for example when the add was skipped while detached, removes
                    // nothing, but the state is still reset.
                    if (fragment != null) {
                        fm.beginTransaction()
                          .setCustomAnimations(
                                  R.anim.zoom_in_add,
                                  R.anim.zoom_out_remove
                            )
                          .remove(fragment)
                          .commit();
                    }
                }
                popUpState = PopUpState.HIDDEN;
                break;

            case HIDDEN:
            case ALBUM:
            default:
                // Nothing.
                break;
        }
    }

    @Override
    public void onPageSelected(int adapterPosition) {
        // From HIDDEN only, an AlbumFragment opened at adapterPosition replaces the container
        // content with fade animations. The review and album states never overlap: leaving
        // COMMENTS must pass through HIDDEN first.
        switch (popUpState) {
            case HIDDEN:
                // Display album.
                if (views.attached) {
                    FragmentManager fm = getChildFragmentManager();
                    int containerId = R.id.fragment_description_container;
                    AlbumFragment albumFragment = AlbumFragment.newInstance(targetedController, adapterPosition);
                    FragmentTransaction tr = fm.beginTransaction().setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out
                                                                            );
                    tr.replace(containerId, albumFragment, ALBUM_FRAGMENT_TAG)
                      .commit();
                }
                // Moves to ALBUM even when views are detached and no fragment was added, just as
                // onHide does for comments.
                popUpState = PopUpState.ALBUM;
                break;

            case COMMENTS:
            case ALBUM:
            default:
                // Nothing.
                break;
        }
    }

    @Override
    public void onRefresh() {
        // From ALBUM only, the album fragment found by tag is removed with fade animations and the
        // state returns to HIDDEN.
        switch (popUpState) {
            case ALBUM:
                // Hide album.
                if (views.attached) {
                    FragmentManager fm = getChildFragmentManager();
                    Fragment fragment = fm.findFragmentByTag(ALBUM_FRAGMENT_TAG);
                    if (fragment != null) {
                        fm.beginTransaction().setCustomAnimations(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out
                                  )
                          .remove(fragment).commit();
                    }
                }
                popUpState = PopUpState.HIDDEN;
                break;

            case HIDDEN:
            case COMMENTS:
            default:
                // Nothing.
                break;
        }
    }

    @Override
    public boolean isSelected() {
        // Returns true while a pop-up is open, asking the presenter to close in COMMENTS and to
        // save in ALBUM. HIDDEN returns false. popUpState is not changed here; only onLoad and
        // onRefresh reset it.
        boolean handled = true;
        switch (popUpState) {
            case COMMENTS:
                presenter.onClose();
                break;

            case ALBUM:
                presenter.onSave();
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }
}
