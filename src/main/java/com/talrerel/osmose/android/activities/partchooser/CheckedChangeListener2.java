package com.talrerel.osmose.android.activities.partchooser;

import android.widget.CompoundButton;

/**
 * Holds no state, so one instance is shared. Each change forwards the button and its new checked
 * state to ControlsViewHolder.onSelectionChanged.
 */
final class CheckedChangeListener2 implements CompoundButton.OnCheckedChangeListener {

    private static final CheckedChangeListener2 INSTANCE = new CheckedChangeListener2();

    private CheckedChangeListener2() {}

    public static CompoundButton.OnCheckedChangeListener instance() {
        return INSTANCE;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        VisualizationControls.ControlsViewHolder.onSelectionChanged(buttonView, checked);
    }
}
