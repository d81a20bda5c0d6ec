/*
 * Finishes HomeFragment setup once its view has been laid out, when measured sizes such as the
 * navigation buttons' height are known. It installs the pager's page listener and replays the
 * saved navigation state without animation. It then lifts the popup above the buttons and, on a
 * first creation only, adds the primary and secondary side fragments chosen from the controller's
 * selection. Nothing is done if the view was detached before the runnable ran.
 */
package com.talrerel.osmose.android.activities.home;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment2;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.HomeView;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.util.ViewAnimations;

/**
 * Runnable run once the view created in {@link HomeFragment#onCreateView} is laid out:
 * restores the navigation state and adds the side fragments
 */
final class HomeSetupRunnable implements Runnable {
    /**
     * The fragment's views and controller are read when run executes, not when the runnable is
     * built, so the values reflect the state after layout.
     */
    final private HomeFragment fragment;
    /** Saved instance state, null on a first creation */
    final private Bundle bundle;

    private HomeSetupRunnable(final HomeFragment fragment, final Bundle bundle) {
        this.fragment = fragment;
        this.bundle = bundle;
    }

    public static Runnable create(final HomeFragment fragment, final Bundle bundle) {
        return new HomeSetupRunnable(fragment, bundle);
    }

    @Override
    public final void run() {
        // Layout can complete after the view has already been detached, in which case the views
        // are null and setup is skipped.
        if (fragment.views.attached) {
            // PHOTOPAGER
            final HomeViews views = fragment.views;
            // Removed again in HomeViews.onDetach, which also clears this field.
            views.pageListener = fragment.new HomePageChangeListener();
            views.photoPager.addOnPageChangeListener(views.pageListener);

            // NAVIGATION
            final HomeNavigationFragment navigation = views.navigation;
            // In each DISPLAY state, that panel is collapsed, the other is expanded and the dim is
            // shown, while DEFAULT expands both and hides the dim. This is the same combination
            // the toggle listeners leave behind, so a restored screen looks like the one that was
            // saved.
            switch (navigation.state) {
                case DEFAULT_STATE:
                    navigation.expandPrimaryPanel(ViewAnimations.AnimationMode.INSTANT);
                    navigation.expandSecondaryPanel(ViewAnimations.AnimationMode.INSTANT);
                    navigation.setDimVisible(false, ViewAnimations.AnimationMode.INSTANT);
                    break;
                case DISPLAY_PRIMARY:
                    navigation.collapsePrimaryPanel(ViewAnimations.AnimationMode.INSTANT);
                    navigation.expandSecondaryPanel(ViewAnimations.AnimationMode.INSTANT);
                    navigation.setDimVisible(true, ViewAnimations.AnimationMode.INSTANT);
                    break;
                case DISPLAY_SECONDARY:
                    navigation.collapseSecondaryPanel(ViewAnimations.AnimationMode.INSTANT);
                    navigation.expandPrimaryPanel(ViewAnimations.AnimationMode.INSTANT);
                    navigation.setDimVisible(true, ViewAnimations.AnimationMode.INSTANT);
                    break;
            }

            // Avoid to put the popup in the navigation section
            views.popup.setBottomMargin(navigation.getButtonsHeight(), true);

            // LATERALS
            if (bundle == null) {
                // The buttons' height is passed as padding to each side fragment so their content
                // can clear the navigation buttons. When the bundle is non-null this block is
                // skipped, because the child fragment manager restores the fragments added
                // earlier.
                final int padding = navigation.getButtonsHeight();
                final CatalogFragment2 primaryFragment;
                final BaseFragment secondaryFragment;

                // Primary
                switch (fragment.controller.getSelection().primary.kind) {
                    // CATALOG shows the direct children of the catalog, with no category.
                    case HomeView.SlideKind.CATALOG:
                        primaryFragment = CatalogFragment2.newInstance(padding, ActivityScreen.ScreenDestination.CATALOG_IN_HOME_PRIMARY, new CatalogDisplayState(fragment.controller.getSelection().primary.catalog,
                                fragment.controller.getSelection().primary.company,
                                CatalogDisplayState.DisplayMode.DIRECT_CHILDREN));
                        break;
                    // Guava's Optional.of rejects null, so a CATEGORY selection must carry a
                    // category.
                    case HomeView.SlideKind.CATEGORY:
                        primaryFragment = CatalogFragment2.newInstance(padding, ActivityScreen.ScreenDestination.CATALOG_IN_HOME_PRIMARY, new CatalogDisplayState(fragment.controller.getSelection().primary.catalog,
                                fragment.controller.getSelection().primary.company,
                                Optional.of(fragment.controller.getSelection().primary.category),
                                CatalogDisplayState.DisplayMode.DIRECT_CHILDREN));
                        break;
                    // SPRINGBOARD accepts a missing category through fromNullable.
                    case HomeView.SlideKind.SPRINGBOARD:
                        primaryFragment = CatalogFragment2.newInstance(padding, ActivityScreen.ScreenDestination.CATALOG_IN_HOME_PRIMARY, new CatalogDisplayState(fragment.controller.getSelection().primary.catalog,
                                fragment.controller.getSelection().primary.company,
                                Optional.fromNullable(fragment.controller.getSelection().primary.category),
                                CatalogDisplayState.DisplayMode.SPRINGBOARD));
                        break;
                    case HomeView.SlideKind.CATALOGS:
                        primaryFragment = CatalogFragment2.newInstance(padding, ActivityScreen.ScreenDestination.CATALOG_IN_HOME_PRIMARY, new CatalogDisplayState(fragment.controller.getSelection().primary.catalog,
                                fragment.controller.getSelection().primary.company,
                                CatalogDisplayState.DisplayMode.CATALOGS));
                        break;
                    // Any other kind, NONE included, adds no primary fragment.
                    default:
                        primaryFragment = null;
                }
                if (primaryFragment != null) {
                    fragment
                            .getChildFragmentManager()
                            .beginTransaction()
                            .add(R.id.fragment_home_primary_container, primaryFragment)
                            .commit();
                }

                // Secondary
                switch (fragment.controller.getSelection().secondary.kind) {
                    // The local variable named fragment shadows the field here, so this.fragment
                    // is needed to reach the HomeFragment.
                    case HomeView.SlideKind.CATEGORY:
                        CatalogFragment2 fragment = CatalogFragment2.newInstance(
                                padding,
                                ActivityScreen.ScreenDestination.CATALOG_IN_HOME_SECONDARY,
                                new CatalogDisplayState(
                                        this.fragment.controller.getSelection().secondary.catalog,
                                        this.fragment.controller.getSelection().secondary.company,
                                        Optional.of(this.fragment.controller.getSelection().secondary.category),
                                        CatalogDisplayState.DisplayMode.DIRECT_CHILDREN
                                )
                        );
                        secondaryFragment = fragment;
                        break;
                    // The slides fragment receives the padding through its arguments under
                    // "HOME_SLIDES_PADDING_TAG".
                    case HomeView.SlideKind.SLIDES:
                        final HomeSlidesFragment slidesFragment = new HomeSlidesFragment();
                        secondaryFragment = slidesFragment;
                        Bundle args = new Bundle();
                        args.putInt("HOME_SLIDES_PADDING_TAG", padding);
                        slidesFragment.setArguments(args);
                        break;
                    // Any other secondary kind adds nothing.
                    default:
                        secondaryFragment = null;
                }
                if (secondaryFragment != null) {
                    // Here fragment is again the HomeFragment field; the local of the CATEGORY
                    // case is out of scope.
                    fragment
                            .getChildFragmentManager()
                            .beginTransaction()
                            .add(R.id.fragment_home_secondary_container, secondaryFragment)
                            .commit();
                }
            }
        }
    }
}
