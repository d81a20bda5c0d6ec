package com.talrerel.osmose.android.activities.home;

import android.view.View;

import com.talrerel.osmose.android.util.ViewAnimations;

/**
 * Listener for the first button : "catalogs"
 */
final class PrimaryToggleClickListener implements View.OnClickListener {
    /** Home fragment of the activities */
    final private HomeFragment fragment;

    /**
     * Creates a listener related to the given fragment
     * @param fragment Home fragment
     */
    private PrimaryToggleClickListener(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Builds a listener related to the given fragment
     * @param fragment Home fragment
     * @return a listener related to the given fragment
     */
    public static View.OnClickListener create(final HomeFragment fragment) {
        return new PrimaryToggleClickListener(fragment);
    }

    @Override
    public final void onClick(View v) {
        // Each click moves to the next state: DEFAULT goes to DISPLAY_PRIMARY and dims.
        // DISPLAY_PRIMARY returns to DEFAULT and removes the dim.
        final HomeNavigationFragment fragment = this.fragment.views.navigation;
        switch (fragment.state) {
            case DEFAULT_STATE:
                fragment.collapsePrimaryPanel(ViewAnimations.AnimationMode.ANIMATE);
                fragment.setDimVisible(true, ViewAnimations.AnimationMode.ANIMATE);
                fragment.state = HomeNavigationFragment.NavigationState.DISPLAY_PRIMARY;
                break;
            case DISPLAY_SECONDARY:
                // Switching directly from the secondary panel keeps the dim layer on; only the
                // panels change.
                fragment.expandSecondaryPanel(ViewAnimations.AnimationMode.ANIMATE);
                fragment.collapsePrimaryPanel(ViewAnimations.AnimationMode.ANIMATE);
                fragment.state = HomeNavigationFragment.NavigationState.DISPLAY_PRIMARY;
                break;
            case DISPLAY_PRIMARY:
                fragment.expandPrimaryPanel(ViewAnimations.AnimationMode.ANIMATE);
                fragment.setDimVisible(false, ViewAnimations.AnimationMode.ANIMATE);
                fragment.state = HomeNavigationFragment.NavigationState.DEFAULT_STATE;
                break;
        }
    }
}
