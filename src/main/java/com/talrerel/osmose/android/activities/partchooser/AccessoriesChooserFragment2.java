/*
 * Accessories page of the part chooser. It keeps the grid, loading and selection behavior of
 * PartChooserFragment3 and supplies only two things: the empty-list text, which comes from
 * CartResources rather than a plain string resource, and the column count. Build it through
 * newInstance so the section selection sits in the arguments under the key the base class reads.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.navigation.SectionSelection;
import com.talrerel.osmose.android.util.CartResources;

public final class AccessoriesChooserFragment2 extends PartChooserFragment3 {

    public static AccessoriesChooserFragment2 newInstance(SectionSelection chooserItem) {
        AccessoriesChooserFragment2 fragment = new AccessoriesChooserFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PartChooserFragment3.CHOOSER_NAVIGATION_ITEM_KEY, chooserItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    public AccessoriesChooserFragment2() {
        super(AccessoriesChooserFragment.chooserType);
    }

    @Override
    protected final String getEmptyText() {
        return CartResources.getCartString(
                getContext(), CartResources.CartMessage.noAccessories);
    }

    @Override
    protected final int getColumnCount() {
        // The column count is an integer resource, so it can differ by device configuration.
        return getContext()
                .getResources()
                .getInteger(R.integer.part_chooser_accessories_recyclers_columns);
    }
}
