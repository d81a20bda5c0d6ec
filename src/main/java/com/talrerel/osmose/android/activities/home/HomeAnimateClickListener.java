package com.talrerel.osmose.android.activities.home;

import android.view.View;

import com.talrerel.osmose.android.util.ViewAnimations;

/**
 * Click listener for hiding the displayed navigation panel
 */
final class HomeAnimateClickListener implements View.OnClickListener {
    /** Home fragment of the activities */
    final private HomeFragment fragment;

    /**
     * Go to {@link #create(HomeFragment)}
     * @param fragment Home fragment of the Activity
     */
    private HomeAnimateClickListener(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Factory
     * @param fragment Home fragment of the activity
     * @return the click listener
     */
    public static View.OnClickListener create(final HomeFragment fragment) {
        return new HomeAnimateClickListener(fragment);
    }

    @Override
    public final void onClick(View v) {
        // The navigation is read at click time, not when the listener is created.
        fragment.views.navigation.hideDisplayedPanel(ViewAnimations.AnimationMode.ANIMATE);
    }
}
