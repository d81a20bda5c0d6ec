/*
 * Shows a photo pager of home slides with two navigation buttons and an item popup, and wires them
 * to a HomeView controller taken from the host screen. onAttach registers the fragment with that
 * controller. onCreateView binds HomeViews and configures the buttons, then defers the rest of the
 * setup to HomeSetupRunnable until the view is laid out. A photo point tap arrives through accept,
 * which loads the furniture asynchronously and opens the popup when loading completes.
 * selectedFurniture holds that result and is saved across recreation together with the navigation,
 * popup and arrow state; onDetach unregisters and nulls the controller.
 */
package com.talrerel.osmose.android.activities.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bumptech.glide.request.target.Target;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.HomePagerAdapter;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.HomeView;
import com.talrerel.osmose.android.mvp.screens.SlideView;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.popup.ItemPopup;
import com.talrerel.osmose.android.util.video.VideoFragment;
import com.talrerel.osmose.android.util.views.PhotoPointCallback;
import com.talrerel.osmose.android.util.views.ShowcaseHelper;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The home view : album and details of elements
 */
public final class HomeFragment extends BaseFragment implements SlideView, ItemPopup.ItemPopupListener {
    /** Local view */
    final HomeViews views = new HomeViews();
    /** Local view adapter */
    private HomePagerAdapter pagerAdapter;
    /** Controller provided by the Activity */
    HomeView controller;

    /**
     * Furniture loaded for the last tapped photo point. It is reset to absent when a new point is
     * tapped or loading fails, and it is restored in onCreate from the "CURRENT_FURNITURE_TAG"
     * entry that onSaveInstanceState writes.
     */
    private Optional<Furniture> selectedFurniture = Optional.absent();

    /** Keys used in {@link #subscriptions} */
    private enum FurnitureTarget {
        /** Furniture data retrieval */
        FURNITURE
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The controller comes from productListView for the HOME destination. A null result is
        // turned into the exception below, so the fragment never continues without a controller.
        controller = (HomeView) productListView.getScreen(ActivityScreen.ScreenDestination.HOME);

        if (controller == null) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement HomeController");
        }

        // Registers the fragment both as a slide view and as a photo point callback so the
        // controller can push updates here; onDetach removes both registrations.
        controller.addSlide(this);
        controller.register((PhotoPointCallback) this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // If the key is missing, getSerializable yields null and fromNullable turns it into
            // absent.
            selectedFurniture = Optional.fromNullable((Furniture) savedInstanceState.getSerializable("CURRENT_FURNITURE_TAG"));
        }
        // The adapter is created once per fragment, not per view, so each new view reuses it;
        // onStart and showContent refill its slides.
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When no furniture is selected nothing is written, so onCreate restores absent.
        if (selectedFurniture.isPresent()) {
            outState.putSerializable("CURRENT_FURNITURE_TAG", selectedFurniture.get());
        }

        // View parts are saved only while the view exists, and the navigation state only while the
        // navigation presenter itself is attached.
        if (views.attached) {
            // NAVIGATION
            final HomeNavigationFragment navigation = views.navigation;
            if (navigation.attached) {
                outState.putSerializable("HOME_FRAGMENT_NAVIGATION_STATE_TAG", navigation.state);
            }
            views.popup.saveState(outState);
            views.arrows.saveState(outState);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        final View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Attaching first is required because every view field used below is set in
        // HomeViews.onAttach; the bundle hands saved state to the arrows, navigation and popup.
        views.attach(view, bundle);

        final boolean hasPrimary;
        final boolean hasSecondary;

        // A SPRINGBOARD primary kind gets its own container width; every other kind, NONE
        // included, gets the standard size.
        views.primaryContainer.getLayoutParams().width = getResources()
                .getDimensionPixelOffset(controller.getSelection().primary.kind == HomeView.SlideKind.SPRINGBOARD
                        ? R.dimen.home_containers_springboard_size
                        : R.dimen.home_containers_size);

        // Tapping the dim overlay closes whichever navigation panel is open, with animation.
        views.navigation.dimView.setOnClickListener(HomeAnimateClickListener.create(this));
        // ViewPager keeps this many pages alive on each side of the current one.
        views.photoPager.setOffscreenPageLimit(3);
        views.photoPager.setAdapter(pagerAdapter);

        // Catalog
        hasPrimary = controller.getSelection().primary.kind != HomeView.SlideKind.NONE;
        // For a NONE kind the button is disabled, removed from layout with GONE and given no
        // listener, so it neither takes space nor reacts; its label is still set.
        views.navigation.catalogsButton.setEnabled(hasPrimary);
        views.navigation.catalogsButton.setVisibility(hasPrimary ? View.VISIBLE : View.GONE);
        views.navigation.catalogsButton.setText(controller.getSelection().primary.label);
        views.navigation.catalogsButton.setOnClickListener(hasPrimary ? PrimaryToggleClickListener.create(this) : null);

        // Slides
        hasSecondary = controller.getSelection().secondary.kind != HomeView.SlideKind.NONE;
        // Applies the same rule to the secondary selection, using SecondaryToggleClickListener.
        views.navigation.slidesButton.setEnabled(hasSecondary);
        views.navigation.slidesButton.setVisibility(hasSecondary ? View.VISIBLE : View.GONE);
        views.navigation.slidesButton.setText(controller.getSelection().secondary.label);
        views.navigation.slidesButton.setOnClickListener(
                hasSecondary ? SecondaryToggleClickListener.create(this) : null);

        // The remaining setup needs measured sizes, such as the navigation buttons' height, so it
        // waits for layout; the bundle tells the runnable whether this is a first creation.
        ViewAnimations.runWhenLaidOut(view, HomeSetupRunnable.create(this, bundle));

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Reloads the slides on every start so the pager matches the controller's current
        // selection.
        pagerAdapter.setSlides(controller.getSelection().slides);
    }

    @Override
    public final void refreshScreen() {
        super.refreshScreen();
        controller.refresh();
    }

    @Override
    public final void onDestroyView() {
        // Drops the view references and the page listener before the base class tears the view
        // down.
        views.detach();
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        // After nulling the controller, HomePageChangeListener skips its call, and a repeated
        // detach does nothing.
        if (controller != null) {
            controller.removeSlide(this);
            controller.unregister((PhotoPointCallback) this);
        }
        controller = null;
        super.onDetach();
    }

    /**
     * Hides the displayed navigation panel or, if there is none, the item popup
     * @return If this fragment has consumed the event,
     * and furthermore it the Activity should not consume it too.
     */
    @Override
    public final boolean isSelected() {
        // Worked case: with a panel open, the first call closes it and returns true. A second call
        // closes a shown popup, notifies the controller and returns true. A third call finds
        // nothing to hide and returns false.
        boolean consumed = true;
        if (!views.navigation.hideDisplayedPanel(ViewAnimations.AnimationMode.ANIMATE)) {
            if (views.popup.hide(ViewAnimations.AnimationMode.ANIMATE)) {
                controller.notifySelection(Optional.of(this), Optional.absent());
            } else {
                consumed = false;
            }
        }
        return consumed;
    }

    @Override
    public final void showContent() {
        pagerAdapter.setSlides(controller.getSelection().slides);
        // An empty slide list swaps the pager for the default background.
        if (pagerAdapter.getCount() <= 0) {
            setDefaultBackgroundVisible(true);
        } else {
            setDefaultBackgroundVisible(false);
            // The controller may call this while no view exists, so the pager is touched only when
            // attached.
            if (views.attached) views.photoPager.updateCurrentItem();
        }
    }

    @Override
    public final void showSelectedSlide(final int position) {
        // The load mode is picked from position minus one, so position 1 maps to the first
        // SlideLoadMode constant and positions must be at least 1; only SLIDE_SELECTED closes the
        // open panel.
        switch (HomeSlidesFragment.SlideLoadMode.values()[position - 1]) {
            case HomeSlidesFragment.SlideLoadMode.SLIDE_SELECTED:
                views.navigation.hideDisplayedPanel(ViewAnimations.AnimationMode.ANIMATE);
                break;
        }
        // If no slide is selected, the pager stays where it is.
        final HomeSlide selectedSlide = controller.getSelection().selectedSlide.orNull();
        if (selectedSlide != null) {
            views.photoPager.setCurrentItem(pagerAdapter.slides.indexOf(selectedSlide));
        }
    }

    @Override
    public final void accept(final Optional<PhotoPointOfInformation> photoPointOfInformation) {
        if (photoPointOfInformation.isPresent()) {
            // Clears the previous result so the completion handler can't show the item of an
            // earlier tap.
            selectedFurniture = Optional.absent();
            final HomeFragment fragment = this;
            final List<Long> furnitureIds = new ArrayList<>();
            furnitureIds.add(photoPointOfInformation.get().getFurnitureId());
            // The request is stored under the FURNITURE key, so a newer tap takes the slot of the
            // earlier one. Results are observed on the main thread because every handler touches
            // views.
            subscriptions.replace(
                    FurnitureTarget.FURNITURE,
                    DataLayerFactory.furnitures()
                            .furnituresByIds(furnitureIds)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    furniture -> fragment.selectedFurniture = Optional.fromNullable(furniture),
                                    e -> {
                                        // On failure, the selection is cleared, the controller is
                                        // told nothing is selected, the popup closes, and the
                                        // error is reported with the photo point and furniture ids
                                        // as notes.
                                        fragment.selectedFurniture = Optional.absent();
                                        fragment.controller.notifySelection(Optional.of(fragment), Optional.absent());
                                        fragment.views.popup.hide(ViewAnimations.AnimationMode.ANIMATE);
                                        fragment.productListView.onReport(
                                                ReportBuilder.error(e)
                                                        .withNote("PhotoPOI : " + photoPointOfInformation.get().getId())
                                                        .withNote("Furniture : " + photoPointOfInformation.get().getFurnitureId())
                                                        .report
                                        );
                                    },
                                    () -> {
                                        // The popup opens only if onNext delivered a furniture. If
                                        // the stream completes empty, for example because no
                                        // furniture matched the id, the controller is told nothing
                                        // is selected instead.
                                        if (fragment.selectedFurniture.isPresent()) {
                                            fragment.views.popup.show(
                                                    fragment,
                                                    new ItemPopup.FurnitureDetails(fragment.selectedFurniture.get()),
                                                    ViewAnimations.AnimationMode.ANIMATE
                                            );
                                        } else {
                                            fragment.controller.notifySelection(Optional.of(fragment), Optional.absent());
                                        }
                                    }
                            )
            );
        } else {
            // An absent photo point just closes the popup.
            views.popup.hide(ViewAnimations.AnimationMode.ANIMATE);
        }
    }

    @Override
    public final void onCommentsSelected() {
        // Jumps to the first page only when a view exists and the pager has at least one page.
        if (views.attached && pagerAdapter.getCount() > 0)
            views.photoPager.setCurrentItem(0);
    }

    @Override
    public final boolean matches(final Object testedId) {
        // The video opens only if a local copy exists; otherwise this id matches none of the
        // checks below and super.matches decides.
        if ("HOME_SCREEN_VIDEO_ID".equals(testedId)) {
            final Optional<String> localPath = VideoFragment.getLocalVideoUrl(getContext());
            if (localPath.isPresent()) {
                VideoFragment.showVideo(getFragmentManager(), productListView.getContainer(), localPath.get());
                return true;
            }
        }
        final boolean accepted;
        if ("HOME_SCREEN_CATALOG_ID".equals(testedId)) {
            final int tutorialTextId;
            Button tutorialTarget = null;
            // Picks the button the catalog tutorial points at. The secondary button is used when
            // the resource flag is set and the version displays it, then the primary button if the
            // version displays it. Otherwise there is no target and the nocatalog text is used.
            // Example: flag true and displaySecondaryButton false with displayPrimaryButton true
            // gives the catalogs button.
            final boolean helpOnSecondary = getResources().getBoolean(R.bool.home_help_on_secondary_button);
            if (helpOnSecondary && DataLayerFactory.version().loadVersion().displaySecondaryButton) {
                tutorialTarget = views.navigation.slidesButton;
                tutorialTextId = R.string.showcase_home_catalog;
            } else if (DataLayerFactory.version().loadVersion().displayPrimaryButton) {
                tutorialTarget = views.navigation.catalogsButton;
                tutorialTextId = R.string.showcase_home_catalog;
            } else tutorialTextId = R.string.showcase_home_nocatalog;

            // A targeted showcase uses the catalog layout; an untargeted one uses the nocatalog
            // layout.
            if (tutorialTarget != null) {
                ShowcaseHelper.show(
                        getActivity(),
                        Optional.of(tutorialTarget),
                        R.layout.showcase_home_catalog,
                        R.string.showcase_home_catalog,
                        "HOME_SCREEN_CATALOG_ID"
                );
            } else {
                ShowcaseHelper.show(
                        getActivity(),
                        Optional.absent(),
                        R.layout.showcase_home_nocatalog,
                        tutorialTextId,
                        "HOME_SCREEN_CATALOG_ID"
                );
            }
            accepted = true;
        } else if ("HOME_SCREEN_DRAWER_ID".equals(testedId)) {
            ShowcaseHelper.show(
                    getActivity(),
                    Optional.of(productListView.getDrawerToggle()),
                    R.layout.showcase_home_drawer,
                    R.string.showcase_home_drawer,
                    "HOME_SCREEN_DRAWER_ID"
            );
            accepted = true;
        } else accepted = super.matches(testedId);

        return accepted;
    }

    private void setDefaultBackgroundVisible(final boolean visible) {
        // Acts only when the requested state differs from the current one. It runs for
        // visible=true while the background is GONE, or for visible=false while it isn't GONE.
        // Repeating the same value therefore neither reloads the image nor toggles the views.
        if (views != null && views.attached && visible == (views.defaultBackground.getVisibility() == View.GONE)) {
            views.photoPager.setVisibility(visible ? View.GONE : View.VISIBLE);
            views.defaultBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                // Loads the drawable through Glide with the shared options. When the image is
                // ready, a delayed action is posted on the background view. Returning false from
                // both callbacks leaves Glide's normal handling of the result or failure in place.
                views.defaultBackground.set(com.bumptech.glide.Glide.with(views.defaultBackground.getContext())
                        .load(Integer.valueOf(R.drawable.default_background_home))
                        .apply(HomeViews.requestOptions)
                        .listener(new com.bumptech.glide.request.RequestListener() {
                            @Override
                            public final boolean onResourceReady(Object resource, Object model, Target target,
                                                   com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                ViewAnimations.postDelayedAction(views.defaultBackground);
                                return false;
                            }

                            @Override
                            public final boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model,
                                                              Target target, boolean isFirstResource) {
                                return false;
                            }
                        }));
            }
        }
    }

    /**
     * Inner listener that reads the outer pagerAdapter and controller. HomeSetupRunnable creates
     * it and HomeViews removes it on detach.
     */
    final class HomePageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        HomePageChangeListener() {
            super();
        }

        /** Shows the selected page's slide through the controller */
        @Override
        public final void onPageSelected(final int position) {
            super.onPageSelected(position);
            // Pages can still change after onDetach has nulled the controller, so each selection
            // is forwarded only while both are present, with SLIDES_LOADED as the mode.
            if (pagerAdapter != null && controller != null) {
                controller.showSlide(
                        Optional.of(HomeFragment.this),
                        pagerAdapter.slides.get(position),
                        HomeSlidesFragment.SlideLoadMode.SLIDES_LOADED
                );
            }
        }
    }

    @Override
    public final void onInfosClicked(ItemPopup.ItemDetails details) {
        // The cast holds because this fragment only opens the popup with FurnitureDetails in
        // accept; the info button adds that furniture to the controller.
        controller.addFurniture(((ItemPopup.FurnitureDetails) details).furniture);
    }

    @Override
    public final void onVisualizeClicked(ItemPopup.ItemDetails details) {
        // The visualize button removes the popup's furniture from the controller.
        controller.removeFurniture(((ItemPopup.FurnitureDetails) details).furniture);
    }

    @Override
    public final void onCloseClicked() {
        // Closing the popup clears both selection slots in the controller.
        controller.notifySelection(Optional.absent(), Optional.absent());
    }
}
