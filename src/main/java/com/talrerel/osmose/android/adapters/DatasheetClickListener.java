package com.talrerel.osmose.android.adapters;

import android.view.View;

import com.talrerel.osmose.android.cart.rows.TalrerelRow;

/**
 * Forwards the clicks on a view to the about item, with the given row.
 */
final class DatasheetClickListener implements View.OnClickListener {

    private final TalrerelRow furniture;

    private DatasheetClickListener(final TalrerelRow furniture) {
        this.furniture = furniture;
    }

    /**
     * The only way to build the listener. Each click forwards the stored row together with the
     * clicked view.
     */
    public static View.OnClickListener create(final TalrerelRow furniture) {
        return new DatasheetClickListener(furniture);
    }

    @Override
    public final void onClick(View view) {
        AboutAdapter.AboutItem.access$1800(furniture, view);
    }
}
