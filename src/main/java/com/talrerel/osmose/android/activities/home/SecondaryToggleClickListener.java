package com.talrerel.osmose.android.activities.home;

import android.view.View;

import com.talrerel.osmose.android.util.ViewAnimations;

/**
 * Listener for the second button, toggling the secondary panel
 */
final class SecondaryToggleClickListener implements View.OnClickListener {
    /** Home fragment of the activity */
    final private HomeFragment fragment;

    /**
     * Creates a listener related to the given fragment
     * @param fragment Home fragment
     */
    private SecondaryToggleClickListener(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Builds a listener related to the given fragment
     * @param fragment Home fragment
     * @return a listener related to the given fragment
     */
    public static View.OnClickListener create(final HomeFragment fragment) {
        return new SecondaryToggleClickListener(fragment);
    }

    @Override
    public final void onClick(View v) {
        final HomeNavigationFragment fragment = this.fragment.views.navigation;
        // Mirror of the primary listener: DEFAULT and DISPLAY_SECONDARY toggle each other along
        // with the dim layer.
        switch (fragment.state) {
            case DEFAULT_STATE:
                fragment.collapseSecondaryPanel(ViewAnimations.AnimationMode.ANIMATE);
                fragment.setDimVisible(true, ViewAnimations.AnimationMode.ANIMATE);
                fragment.state = HomeNavigationFragment.NavigationState.DISPLAY_SECONDARY;
                break;
            case DISPLAY_PRIMARY:
                // Coming from the primary panel, the dim layer is already shown and stays on; only
                // the panels swap.
                fragment.expandPrimaryPanel(ViewAnimations.AnimationMode.ANIMATE);
                fragment.collapseSecondaryPanel(ViewAnimations.AnimationMode.ANIMATE);
                fragment.state = HomeNavigationFragment.NavigationState.DISPLAY_SECONDARY;
                break;
            case DISPLAY_SECONDARY:
                fragment.expandSecondaryPanel(ViewAnimations.AnimationMode.ANIMATE);
                fragment.setDimVisible(false, ViewAnimations.AnimationMode.ANIMATE);
                fragment.state = HomeNavigationFragment.NavigationState.DEFAULT_STATE;
                break;
        }
    }

}
