/*
 * Records which sort item the user tapped. The position given by the single-choice list indexes
 * the same items list the dialog displayed, and the matching string is stored in the owning
 * SortDialog's selectedItem.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.content.DialogInterface;

import java.util.ArrayList;

final class SortClickListener implements DialogInterface.OnClickListener {

    private final SortDialog owner;

    private final ArrayList<String> items;

    private SortClickListener(final SortDialog dialog, final ArrayList<String> items) {
        owner = dialog;
        this.items = items;
    }

    public static DialogInterface.OnClickListener create(final SortDialog dialog, final ArrayList<String> items) {
        return new SortClickListener(dialog, items);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        owner.selectedItem = items.get(which);
    }

}
