package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.view.item.Item.DoubleSupplier;

/**
 * Shared single instance; each get() reads the TRANSLATION_FILTER_MINCUTOFF filter setting afresh, nothing is
 * cached.
 */
final class ValueProviderFour implements DoubleSupplier {
    private static final DoubleSupplier INSTANCE = new ValueProviderFour();

    private ValueProviderFour() {
    }

    public static DoubleSupplier getInstance() {
        return INSTANCE;
    }

    @Override
    public final double get() {
        return AppPreferences.getFilterParameter("TRANSLATION_FILTER_MINCUTOFF");
    }
}
