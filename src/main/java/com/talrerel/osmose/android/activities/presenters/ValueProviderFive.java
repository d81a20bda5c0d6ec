package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.android.view.item.Item.DoubleSupplier;

/**
 * Shared single instance; each get() reads SettingsController.access$4000 afresh, nothing is
 * cached.
 */
final class ValueProviderFive implements DoubleSupplier {
    private static final DoubleSupplier INSTANCE = new ValueProviderFive();

    private ValueProviderFive() {
    }

    public static DoubleSupplier getInstance() {
        return INSTANCE;
    }

    @Override
    public final double get() {
        return SettingsController.access$4000();
    }
}
