/*
 * Declares how a screen keeps parametric input (three dimensions and an item count) for catalog
 * states; prepare and release each take a CatalogDisplayState, and getState returns the values.
 * ParametricValues is a serializable holder keyed by enums, where a key with no map entry means
 * the value was not entered yet.
 */
package com.talrerel.osmose.android.catalog.display;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

public interface ParametricState {
    void prepare(final CatalogDisplayState state);

    ParametricValues getState();

    void release(final CatalogDisplayState state);

    final class ParametricValues implements Serializable {
        /**
         * Sized for one entry per key; a key without an entry is what missingDimensions and
         * isComplete treat as missing.
         */
        public final HashMap<DimensionKey, BigDecimal> dimensions = Maps.newHashMapWithExpectedSize(DimensionKey.values().length);
        public final HashMap<CountKey, Integer> counts = Maps.newHashMapWithExpectedSize(CountKey.values().length);
        public boolean modified;

        public final Optional<BigDecimal> getDimension(final DimensionKey key) {
            return Optional.fromNullable(dimensions.get(key));
        }

        public final Optional<Integer> getCount(final CountKey key) {
            return Optional.fromNullable(counts.get(key));
        }

        /**
         * An absent value removes the key instead of storing null, so the count reads as missing
         * again.
         */
        public final void setCount(final CountKey key, final Optional<Integer> value) {
            if (value.isPresent()) {
                counts.put(key, value.get());
            } else {
                counts.remove(key);
            }
        }

        /**
         * Builds a new set holding the given keys that have no entry; with no keys passed it is
         * empty. Example: with only WIDTH set, asking for DEPTH and WIDTH returns {DEPTH}.
         */
        public final Set<DimensionKey> missingDimensions(final DimensionKey... keys) {
            final Set<DimensionKey> result = Sets.newHashSet();
            for (final DimensionKey key : keys) {
                if (!dimensions.containsKey(key)) result.add(key);
            }
            return result;
        }

        public final Set<CountKey> missingCounts(final CountKey... keys) {
            final Set<CountKey> result = Sets.newHashSet();
            for (final CountKey key : keys) {
                if (!counts.containsKey(key)) result.add(key);
            }
            return result;
        }

        /**
         * True only when DEPTH, HEIGHT, WIDTH and ITEM_COUNT all have entries; the count is
         * checked only if the dimensions passed. The values are not inspected, so zero or negative
         * entries still count as present.
         */
        public final boolean isComplete() {
            boolean complete = missingDimensions(DimensionKey.DEPTH, DimensionKey.HEIGHT, DimensionKey.WIDTH).isEmpty();
            if (complete) complete = missingCounts(CountKey.ITEM_COUNT).isEmpty();

            return complete;
        }

        public enum DimensionKey {
            DEPTH, HEIGHT, WIDTH
        }

        public enum CountKey {
            ITEM_COUNT
        }
    }
}
