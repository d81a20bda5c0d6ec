/*
 * Shared stateless Function used in a flatMap. It passes the collected list unchanged to
 * furnituresByIds on DataLayerFactory.furnitures(), and the result serves as the inner publisher.
 */
package com.talrerel.osmose.android.activities.fragments;

import com.talrerel.osmose.core.cache3.DataLayerFactory;

import io.reactivex.functions.Function;

import java.util.List;

final class BookmarkListMapper implements Function {
    private static final BookmarkListMapper INSTANCE = new BookmarkListMapper();

    private BookmarkListMapper() {
    }

    public static Function get() {
        return INSTANCE;
    }

    @Override
    public final Object apply(Object input) {
        return DataLayerFactory.furnitures().furnituresByIds((List)input);
    }
}
