/*
 * Shared stateless comparator that casts both arguments to raw Pair and leaves the ordering to
 * CatalogActivityHost.compareListeners. Passing any object that is not a Pair fails with
 * ClassCastException.
 */
package com.talrerel.osmose.android.activities;

import com.talrerel.osmose.core.util.Pair;

import java.util.Comparator;

/**
 * Items comparator.
 */
final class ItemComparator implements Comparator<Object> {
    private static final ItemComparator INSTANCE = new ItemComparator();

    private ItemComparator() {}

    public static Comparator<Object> getInstance() {
        return INSTANCE;
    }

    @Override public final int compare(Object obj1, Object obj2) {
        return CatalogActivityHost.compareListeners((Pair) obj1, (Pair) obj2);
    }
}
