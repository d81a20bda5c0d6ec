/*
 * Themes page of the part chooser. It keeps all grid, loading and selection behavior from
 * PartChooserFragment3 and supplies only the no-theme text and the themes column count from
 * resources. Build it through newInstance so the section selection sits in the arguments under the
 * base class key.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.navigation.SectionSelection;

/**
 * Displays a list of themes.
 */
public final class ThemesChooserFragment2 extends PartChooserFragment3 {

    public static ThemesChooserFragment2 newInstance(SectionSelection chooserItem) {
        ThemesChooserFragment2 fragment = new ThemesChooserFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PartChooserFragment3.CHOOSER_NAVIGATION_ITEM_KEY, chooserItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    public ThemesChooserFragment2() {
        super(ThemesChooserFragment.chooserType);
    }

    @Override
    protected final String getEmptyText() {
        return getString(R.string.no_theme);
    }

    @Override
    protected final int getColumnCount() {
        return getContext()
                .getResources()
                .getInteger(R.integer.part_chooser_themes_recyclers_columns);
    }
}
