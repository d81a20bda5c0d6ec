package com.talrerel.osmose.android.adapters;

import android.app.Activity;
import android.view.View;

import com.talrerel.osmose.android.cart.rows.FooterRow;
import com.talrerel.osmose.android.util.UrlOpener;

/**
 * Opens the link (third text) of the given row when the view is clicked.
 */
final class DatasheetClickListener implements View.OnClickListener {

    private final FooterRow furniture;

    private DatasheetClickListener(final FooterRow furniture) {
        this.furniture = furniture;
    }

    /**
     * The only way to build the listener. Each click forwards the stored row together with the
     * clicked view.
     */
    public static View.OnClickListener create(final FooterRow furniture) {
        return new DatasheetClickListener(furniture);
    }

    @Override
    public final void onClick(View view) {
        // The view's context must be an Activity, or the tap throws.
        UrlOpener.openUrl((Activity) view.getContext(), furniture.thirdText);
    }
}
