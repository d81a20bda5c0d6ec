package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.android.view.item.Item.DoubleSupplier;

/**
 * Shared single instance; each get() reads SettingsController.access$3800 afresh, nothing is
 * cached.
 */
final class ValueProviderThree implements DoubleSupplier {
    private static final DoubleSupplier INSTANCE = new ValueProviderThree();

    private ValueProviderThree() {
    }

    public static DoubleSupplier getInstance() {
        return INSTANCE;
    }

    @Override
    public final double get() {
        return SettingsController.access$3800();
    }
}
