/*
 * Part chooser list for themes, bound to the screen registered under
 * ThemesChooserFragment.chooserType, with the no_theme string as its empty text.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.navigation.SectionSelection;

public final class ThemeChooserFragment extends PartChooserFragment2 {
    /**
     * Instances must come from here, since BasePartChooserFragment.onCreate reads the navigation
     * item from these arguments.
     */
    public static ThemeChooserFragment newInstance(SectionSelection navigationItem) {
        ThemeChooserFragment fragment = new ThemeChooserFragment();
        Bundle args = new Bundle();
        args.putSerializable(PartChooserFragment2.CHOOSER_NAVIGATION_ITEM_KEY, navigationItem);
        fragment.setArguments(args);
        return fragment;
    }

    public ThemeChooserFragment() {
        super(ThemesChooserFragment.chooserType);
    }

    @Override
    protected final String getEmptyText() {
        return getString(R.string.no_theme);
    }
}
