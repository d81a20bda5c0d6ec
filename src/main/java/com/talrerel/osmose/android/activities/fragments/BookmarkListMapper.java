package com.talrerel.osmose.android.activities.fragments;

import com.talrerel.osmose.core.cache3.DataLayerFactory;

import io.b.d.g;

import java.util.List;

/**
 * Shared stateless mapper: loads furnitures for the emitted List. Input must be a List.
 */
final class BookmarkListMapper implements g {
    private static final BookmarkListMapper INSTANCE = new BookmarkListMapper();

    private BookmarkListMapper() {
    }

    public static g get() {
        return INSTANCE;
    }

    @Override
    public final Object apply(Object input) {
        return DataLayerFactory.furnitures().loadAll((List)input);
    }
}
