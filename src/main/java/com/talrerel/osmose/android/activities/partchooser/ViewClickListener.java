/*
 * Stateless click listener forwarding clicks to ArLoadingHelpDialog; create returns one shared
 * instance, reusable across views.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class ViewClickListener implements View.OnClickListener {
    /**
     * Eagerly created; no per-view state is kept.
     */
    private static final ViewClickListener INSTANCE = new ViewClickListener();

    private ViewClickListener() {}

    public static View.OnClickListener create() {
        return INSTANCE;
    }

    /**
     * Only the clicked view reaches ArLoadingHelpDialog.onContinueClicked.
     */
    @Override public void onClick(View view) {
        ArLoadingHelpDialog.onContinueClicked(view);
    }
}
