package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.android.view.item.Item.DoubleSupplier;

/**
 * Shared single instance; each get() reads SettingsController.access$3700 afresh, nothing is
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
        return SettingsController.access$3700();
    }
}
