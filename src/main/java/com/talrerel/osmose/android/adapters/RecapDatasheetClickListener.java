/*
 * Click listener for a recap furniture's datasheet icon. It asks the furniture for its datasheet
 * configuration only when clicked and passes the result to the configuration listener.
 */
package com.talrerel.osmose.android.adapters;

import android.view.View;

import com.talrerel.osmose.android.listeners.ConfigurationListener;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;

/**
 * Hands the datasheet configuration of a recap furniture to the configuration listener when its
 * datasheet icon is clicked.
 */
final class RecapDatasheetClickListener implements View.OnClickListener {
    private final ConfigurationListener callback;
    private final ConfigurationViewFurniture furniture;

    private RecapDatasheetClickListener(final ConfigurationListener callback, final ConfigurationViewFurniture furniture) {
        this.callback = callback;
        this.furniture = furniture;
    }

    /**
     * Returns the plain interface type so callers cannot depend on this class.
     */
    public static View.OnClickListener create(final ConfigurationListener callback, final ConfigurationViewFurniture furniture) {
        return new RecapDatasheetClickListener(callback, furniture);
    }

    @Override
    public final void onClick(final View view) {
        // The configuration is computed at click time, so it reflects the furniture's state then
        // rather than at creation.
        this.callback.onConfiguration(this.furniture.configurationForDatasheet());
    }
}
