/*
 * Shared single supplier whose get reads the help-enabled preference afresh on each call.
 */
package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.view.item.Item.BooleanSupplier;

final class LargeScreenFlagProvider implements BooleanSupplier {
    private static final BooleanSupplier INSTANCE = new LargeScreenFlagProvider();

    private LargeScreenFlagProvider() {
    }

    public static BooleanSupplier getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean get() {
        return AppPreferences.isHelpEnabled();
    }
}
