/*
 * Part chooser list for accessories: it binds to the screen registered under
 * AccessoriesChooserFragment.chooserType and shows a cart message when the list is empty.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;

import com.talrerel.osmose.android.navigation.SectionSelection;
import com.talrerel.osmose.android.util.CartResources;

public final class AccessoryChooserFragment extends PartChooserFragment2 {
    /**
     * The navigation item goes into the arguments bundle, and BasePartChooserFragment.onCreate
     * reads it back from there, so instances must come from this factory.
     */
    public static AccessoryChooserFragment newInstance(SectionSelection navigationItem) {
        AccessoryChooserFragment fragment = new AccessoryChooserFragment();
        Bundle args = new Bundle();
        args.putSerializable(PartChooserFragment2.CHOOSER_NAVIGATION_ITEM_KEY, navigationItem);
        fragment.setArguments(args);
        return fragment;
    }

    public AccessoryChooserFragment() {
        super(AccessoriesChooserFragment.chooserType);
    }

    @Override protected final String getEmptyText() {
        return CartResources.getCartString(getContext(), CartResources.CartMessage.noAccessories);
    }
}
