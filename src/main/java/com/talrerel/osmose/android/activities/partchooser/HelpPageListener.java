/*
 * Forwards every page selection of the step-by-step help ViewPager to the main visualization
 * fragment's onHelpPageChanged, ignoring which position was chosen; it also keeps a reference to
 * the visualization presenter.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.support.v4.view.ViewPager;

final class HelpPageListener extends ViewPager.SimpleOnPageChangeListener {
    final VisualizationFragment2 visualizationFragment;
    final MainVisualizationFragment mainFragment;

    HelpPageListener(
            final VisualizationFragment2 visualizationFragment, final MainVisualizationFragment mainFragment) {
        this.visualizationFragment = visualizationFragment;
        this.mainFragment = mainFragment;
    }

    @Override
    public final void onPageSelected(int position) {
        mainFragment.onHelpPageChanged();
    }
}
