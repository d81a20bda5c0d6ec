/*
 * Stateless checked-change listener shared through one instance. Every toggle forwards the button
 * and its new checked state to ControlsViewHolder.onSelectionChanged, so the same object can be
 * set on any number of buttons.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.widget.CompoundButton;

final class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener {

    private static final SelectionChangeListener INSTANCE = new SelectionChangeListener();

    private SelectionChangeListener() {}

    public static CompoundButton.OnCheckedChangeListener instance() {
        return INSTANCE;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        VisualizationControls.ControlsViewHolder.onSelectionChanged(buttonView, checked);
    }
}
