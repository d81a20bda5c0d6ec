/*
 * Stateless singleton that copies a CatalogDisplayState. The catalog fragment hands it to
 * Labels.joinWithLinks when building its clickable title.
 */
package com.talrerel.osmose.android.activities.catalog;

import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.core.util.functions.Function2;

final class ItemCopier implements Function2 {

    private static final ItemCopier INSTANCE = new ItemCopier();

    private ItemCopier() {
        super();
    }

    public static Function2 getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object apply(final Object t) {
        final CatalogDisplayState state = (CatalogDisplayState) t;
        final CatalogDisplayState cloned =
            new CatalogDisplayState(
                state.catalog,
                state.company,
                state.category,
                state.collection,
                state.selectedConfiguration,
                state.displayMode,
                state.searchQuery,
                state.parametricConfiguration,
                state.action
            );
        // The constructor takes nine fields but not position, so position is copied separately;
        // otherwise the copy would lose the original's position.
        cloned.position = state.position;
        return cloned;
    }
}
