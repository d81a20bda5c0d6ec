package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.view.item.Item.DoubleSupplier;

/**
 * Shared single instance; each get() reads the ROTATION_FILTER_BETA filter setting afresh, nothing is
 * cached.
 */
final class ValueProviderTwo implements DoubleSupplier {
    private static final DoubleSupplier INSTANCE = new ValueProviderTwo();

    private ValueProviderTwo() {
    }

    public static DoubleSupplier getInstance() {
        return INSTANCE;
    }

    @Override
    public final double get() {
        return AppPreferences.getFilterParameter("ROTATION_FILTER_BETA");
    }
}
