/*
 * Forwards checked-state changes of a compound button to ArLoadingHelpDialog; the listener has no
 * state, so create hands out one shared instance.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Created eagerly at class load; every create call returns it.
     */
    private static final CheckedChangeListener INSTANCE = new CheckedChangeListener();

    private CheckedChangeListener() {}

    public static CompoundButton.OnCheckedChangeListener create() {
        return INSTANCE;
    }

    /**
     * The button and its new checked state go straight to ArLoadingHelpDialog.onArHelpSkippedChanged.
     */
    @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        ArLoadingHelpDialog.onArHelpSkippedChanged(button, checked);
    }
}
