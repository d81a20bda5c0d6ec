/*
 * Builds fragments and fragment keys for catalog navigation, where every stack item must be a
 * CatalogDisplayState. getKey turns an item into a tag string from its category id, display mode
 * and the inherited host. createFragment picks the fragment class by display type, and for OTHER
 * by display mode as well, passing the item and host to each factory. Both methods cast the item,
 * so any other StackItem type fails with ClassCastException.
 */
package com.talrerel.osmose.android.navigation;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment;
import com.talrerel.osmose.android.activities.catalog.CategoryListFragment;
import com.talrerel.osmose.android.activities.catalog.parametric.ParametricDimensionsFragment;
import com.talrerel.osmose.android.activities.catalog.ParametricItemCountFragment;
import com.talrerel.osmose.android.activities.description.FurnitureDescriptionFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ItemListView;

public final class CatalogNavigationFragment extends NavigationStack {
    @NonNull
    @Override
    public final String getKey(final @NonNull NavigationStack.StackItem item) {
        // The cast is the precondition for everything below; a StackItem of another class throws
        // ClassCastException here.
        final CatalogDisplayState stackItem = (CatalogDisplayState) item;
        final StringBuilder builder = new StringBuilder("NavigationFragmentTag_");
        if (stackItem.category.isPresent()) {
            builder.append(stackItem.category.get().id());
        } else {
            // An absent category still fills the id slot, giving keys such as
            // "NavigationFragmentTag_-1_<MODE>_<HOST>".
            builder.append(-1L);
        }
        // The key is built only from category id, display mode and host; displayType is not part
        // of it.
        builder.append("_")
                .append(stackItem.displayMode
                                .name())
                .append("_")
                .append(host.name());
        return builder.toString();
    }

    @NonNull
    @Override
    final Fragment createFragment(@NonNull final NavigationStack.StackItem item) {
        final CatalogDisplayState stackItem = (CatalogDisplayState) item;
        final BaseFragment fragment;
        // Dispatch is by displayType first; only OTHER looks at displayMode, and any unhandled
        // value throws IllegalArgumentException instead of returning null.
        switch (stackItem.displayType) {
            case CATEGORIES:
            case MAIN_CATEGORIES:
                fragment = CategoryListFragment.newInstance(stackItem, host);
                break;
            case FURNITURES:
                fragment = CatalogFragment.newInstance(stackItem, host);
                break;
            case CONFIGURATION:
                fragment = FurnitureDescriptionFragment.newInstance(stackItem, host);
                break;
            case CATALOGS:
                // This is a different CatalogFragment from the imported one, so it is fully
                // qualified; it gets only the host, not the stack item.
                fragment = com.talrerel.osmose.android.activities.fragments.CatalogFragment.newInstance(host);
                break;
            case OTHER:
                // Only the two parametric modes are valid under OTHER; every other mode throws.
                switch (stackItem.displayMode) {
                    case PARAMETRIC_DIMENSIONS:
                        fragment = ParametricDimensionsFragment.newInstance(stackItem, host);
                        break;
                    case PARAMETRIC_ITEM_COUNT:
                        fragment = ParametricItemCountFragment.newInstance(stackItem, host);
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "Unsupported display mode : " + stackItem.displayMode);
                }
                break;
            default:
                throw new IllegalArgumentException(
                        "Unsupported content type : " + stackItem.displayType);
        }
        return fragment;
    }

    /**
     * All arguments go straight to NavigationStack, which holds the host read by both methods
     * above.
     */
    public CatalogNavigationFragment(
            final Bundle savedState,
            @IdRes final int containerId,
            @NonNull final ItemListView itemsProvider,
            @NonNull final FragmentManagerProvider fragmentManagerProvider,
            @NonNull final ActivityScreen.ScreenDestination host
    ) {
        super(savedState, containerId, itemsProvider, fragmentManagerProvider, host);
    }
}
