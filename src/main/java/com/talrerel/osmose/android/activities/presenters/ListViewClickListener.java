package com.talrerel.osmose.android.activities.presenters;

import android.view.View;

import java.util.List;

/**
 * The list given at creation is stored as is, not copied, and handed with the clicked view to
 * resetPriceManagement.
 */
final class ListViewClickListener implements View.OnClickListener {
    private final List items;
    private final SettingsController target;

    private ListViewClickListener(SettingsController settingsController, List list) {
        this.target = settingsController;
        this.items = list;
    }

    public static View.OnClickListener create(SettingsController settingsController, List list) {
        return new ListViewClickListener(settingsController, list);
    }

    @Override
    public final void onClick(View view) {
        this.target.resetPriceManagement(this.items, view);
    }
}
