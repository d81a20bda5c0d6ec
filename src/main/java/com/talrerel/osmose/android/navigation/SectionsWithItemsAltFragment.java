/*
 * Maps a SectionSelection to a chooser fragment for the shade variant of the section screens.
 * SECTION_LIST opens ShadeChooserFragment; both item-showing types open ShadesChooserFragment2.
 * Each factory gets the whole selection. Keys come from SectionNavigationFragment.
 */
package com.talrerel.osmose.android.navigation;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.partchooser.BasePartChooserFragment;
import com.talrerel.osmose.android.activities.partchooser.ShadeChooserFragment;
import com.talrerel.osmose.android.activities.partchooser.ShadesChooserFragment2;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ItemListView;

public final class SectionsWithItemsAltFragment
        extends SectionNavigationFragment {
    @NonNull
    @Override
    final Fragment createFragment(@NonNull final NavigationStack.StackItem item) {
        // Any StackItem that is not a SectionSelection throws ClassCastException here.
        final SectionSelection stackItem = (SectionSelection) item;
        final BasePartChooserFragment fragment;
        switch (stackItem.contentType) {
            case SECTION_LIST:
                fragment = ShadeChooserFragment.newInstance(stackItem);
                break;
            case ALL_ITEMS_WITH_SECTIONS:
            // Both item types share one fragment class; what sets them apart, the content type and
            // the optional section, travels in the selection it is given.
            case ITEMS_OF_SECTION:
                fragment = ShadesChooserFragment2.newInstance(stackItem);
                break;
            default:
                // Every current SectionContentType value is handled above, so this is reached only
                // if the enum gains a value.
                throw new IllegalArgumentException(
                        "Unsupported content type : " + stackItem.contentType);
        }
        return fragment;
    }

    /**
     * The items provider is typed to SectionSelection, the only item type createFragment and
     * getKey accept.
     */
    public SectionsWithItemsAltFragment(
            final Bundle savedState,
            @IdRes final int containerId,
            @NonNull final ItemListView<SectionSelection> itemsProvider,
            @NonNull final FragmentManagerProvider fragmentManagerProvider,
            @NonNull final ActivityScreen.ScreenDestination host
    ) {
        super(savedState, containerId, itemsProvider, fragmentManagerProvider, host);
    }
}
