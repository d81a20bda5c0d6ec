package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.android.util.HelpSteps;

/**
 * Binds a fragment and one HelpSteps.HelpStep; every click passes both, plus the clicked view, to
 * MainVisualizationFragment.onHelpStepClicked, so each listener serves exactly one step.
 */
final class ControllerSelectionClickListener implements View.OnClickListener {
    private final MainVisualizationFragment fragment;
    private final HelpSteps.HelpStep helpStep;

    private ControllerSelectionClickListener(
            MainVisualizationFragment fragment,
            HelpSteps.HelpStep helpStep) {
        this.fragment = fragment;
        this.helpStep = helpStep;
    }

    public static View.OnClickListener create(MainVisualizationFragment fragment, HelpSteps.HelpStep helpStep) {
        return new ControllerSelectionClickListener(fragment, helpStep);
    }

    @Override public void onClick(View view) {
        fragment.onHelpStepClicked(helpStep, view);
    }
}
