package com.talrerel.osmose.android.activities.presenters;

import android.widget.CompoundButton;

import com.talrerel.osmose.core.model.objects.server.Catalog;

/**
 * Toggle listener for one Catalog fixed at creation; each change passes controller, catalog,
 * button and new checked state to SettingsController.togglePriceDisplay.
 */
final class CatalogCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final Catalog catalog;
    private final SettingsController target;

    private CatalogCheckedChangeListener(SettingsController settingsController, Catalog catalog) {
        this.target = settingsController;
        this.catalog = catalog;
    }

    public static CompoundButton.OnCheckedChangeListener create(SettingsController settingsController, Catalog catalog) {
        return new CatalogCheckedChangeListener(settingsController, catalog);
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.target.togglePriceDisplay(this.catalog, compoundButton, isChecked);
    }
}
