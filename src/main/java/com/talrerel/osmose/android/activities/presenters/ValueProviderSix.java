package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.android.view.item.Item.DoubleSupplier;

/**
 * Shared single instance; each get() reads SettingsController.access$4100 afresh, nothing is
 * cached.
 */
final class ValueProviderSix implements DoubleSupplier {
    private static final DoubleSupplier INSTANCE = new ValueProviderSix();

    private ValueProviderSix() {
    }

    public static DoubleSupplier getInstance() {
        return INSTANCE;
    }

    @Override
    public final double get() {
        return SettingsController.access$4100();
    }
}
