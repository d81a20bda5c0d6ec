/*
 * Click listener for the showcase close button that hides the overlay.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;

final class ShowcaseCloseListener implements View.OnClickListener {

    private final ShowcaseHelper showcase;

    private ShowcaseCloseListener(ShowcaseHelper showcase) {
        this.showcase = showcase;
    }

    public static View.OnClickListener create(ShowcaseHelper showcase) {
        return new ShowcaseCloseListener(showcase);
    }

    @Override
    public final void onClick(View view) {
        // The showcase field is read at click time, so the listener may be created before the
        // helper's constructor assigns that field.
        showcase.showcase.hide();
    }
}
