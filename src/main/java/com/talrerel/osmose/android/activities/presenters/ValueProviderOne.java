package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.android.view.item.Item.DoubleSupplier;

/**
 * Shared single instance; each get() reads SettingsController.access$3600 afresh, nothing is
 * cached.
 */
final class ValueProviderOne implements DoubleSupplier {
    private static final DoubleSupplier INSTANCE = new ValueProviderOne();

    private ValueProviderOne() {
    }

    public static DoubleSupplier getInstance() {
        return INSTANCE;
    }

    @Override
    public final double get() {
        return SettingsController.access$3600();
    }
}
