/*
 * Holds the column values of one row to insert, kept in one hash map per Java type and keyed by
 * column name; each put method stores only into its matching map.
 */
package com.talrerel.osmose.core.sync;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Container for values to be inserted into a local Database.
 */
public final class TypedValues {

    public final Map<String, Boolean> booleans;
    public final Map<String, Double> doubles;
    public final Map<String, Integer> integers;
    public final Map<String, Float> floats;
    public final Map<String, Long> longs;
    public final Map<String, String> strings;

    /**
     * The six maps start empty and, being final, are never replaced; callers read them directly as
     * public fields.
     */
    public TypedValues() {
        booleans = Maps.newHashMap();
        doubles = Maps.newHashMap();
        integers = Maps.newHashMap();
        floats = Maps.newHashMap();
        longs = Maps.newHashMap();
        strings = Maps.newHashMap();
    }

    /**
     * Putting a key again overwrites its earlier value, and one key may appear in several maps
     * since they are independent.
     */
    public final void putBoolean(String key, Boolean value) {
        booleans.put(key, value);
    }

    public final void putDouble(String key, Double value) {
        doubles.put(key, value);
    }

    public final void putInteger(String key, Integer value) {
        integers.put(key, value);
    }

    public final void putFloat(String key, Float value) {
        floats.put(key, value);
    }

    public final void putLong(String key, Long value) {
        longs.put(key, value);
    }

    public final void putString(String key, String value) {
        strings.put(key, value);
    }
}
