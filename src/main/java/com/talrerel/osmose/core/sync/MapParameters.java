/*
 * Wraps a string-keyed map and reads its entries as booleans, numbers, strings and lists. The
 * constructor can first rewrite the map in place so that numbers and booleans, including those
 * nested in lists and maps, become BigDecimal values; the numeric getters then go through
 * findDecimal, which also parses numeric strings. The OrDefault and list getters fall back to a
 * default or an empty list for missing keys, while the Nullable getters return null.
 */
package com.talrerel.osmose.core.sync;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Typed access to the key-values of a map, numbers and booleans being normalized to {@link BigDecimal}.
 */
public final class MapParameters implements Serializable {

    final Map<String, Object> values;

    /**
     * @param values The map to read. It is normalized in place when processValues is set.
     * @param processValues Whether to normalize the provided map or not.
     */
    public MapParameters(final Map<String, Object> values, boolean processValues) {
        this.values = values;
        // Normalization changes the caller's own map, because the field and the argument are the
        // same object.
        if (processValues) normalizeValue(values);
    }

    public final boolean getBoolean(String key, final boolean defaultValue) {
        final Optional<BigDecimal> decimal = findDecimal(key);
        if (decimal.isPresent()) {
            // Any nonzero value is true, but intValue truncates first, so 0.5 reads as false and 2
            // as true.
            return decimal.get().intValue() != 0;
        } else return defaultValue;
    }

    public final Double getNullableDouble(String key) {
        final Optional<BigDecimal> decimal = findDecimal(key);
        return decimal.isPresent() ? decimal.get().doubleValue() : null;
    }

    public final double getDouble(String key) {
        return getDoubleOrDefault(key, BigDecimal.ZERO);
    }

    public final double getDoubleOrDefault(String key, BigDecimal def) {
        return findDecimal(key).or(def).doubleValue();
    }

    public final Long getNullableLong(String key) {
        final Optional<BigDecimal> bigDecimal = findDecimal(key);
        return bigDecimal.isPresent() ? bigDecimal.get().longValue() : null;
    }

    public final long getLongOrDefault(String key, long def) {
        return findDecimal(key).or(new BigDecimal(def)).longValue();
    }

    public final String getNullableString(String key) {
        final String str = (String) values.get(key);
        // An empty string counts as absent and comes back as null.
        if (str != null && str.isEmpty()) return null;
        else return str;
    }

    public final String getStringOrDefault(String key, String def) {
        final String str = (String) values.get(key);
        if (str == null || str.isEmpty()) {
            return def;
        } else return str;
    }

    public final List<String> getStringList(String key) {
        //noinspection unchecked
        final List<String> list = (List<String>) values.get(key);
        // A missing key gives a new empty list, while a present key returns the stored list
        // itself, so changes to it reach the map.
        return list == null ? Lists.<String>newArrayList() : list;
    }

    public final List<BigDecimal> getDecimalList(String key) {
        //noinspection unchecked
        final List<BigDecimal> list = (List<BigDecimal>) values.get(key);
        return list == null ? Lists.<BigDecimal>newArrayList() : list;
    }

    public final List<Map<String, Object>> getMapList(String key) {
        //noinspection unchecked,SuspiciousMethodCalls
        final List<Map<String, Object>> list = (List<Map<String, Object>>) values.get(key);
        return list == null
            ? Lists.<Map<String, Object>>newArrayList()
            : list;
    }

    private Optional<BigDecimal> findDecimal(String key) {
        final Object value = values.get(key);
        if (value != null) {
            if (value instanceof CharSequence) {
                // Strings are parsed as double first, so "1.5" becomes 1.5 and a non-numeric
                // string throws NumberFormatException; any other non-null value must already be a
                // BigDecimal or the cast throws ClassCastException.
                return Optional.of(BigDecimal.valueOf(Double.parseDouble(value.toString())));
            } else return Optional.of((BigDecimal) value);
        } else return Optional.absent();
    }

    private static Object normalizeValue(final Object object) {
        Object newObject;
        if (object == null || object instanceof CharSequence) {
            newObject = object;
        } else if (object instanceof Number) {
            // Every Number goes through double, read back as its shortest decimal (0.1 stays 0.1);
            // longs above 2^53 can lose digits.
            newObject = BigDecimal.valueOf(((Number) object).doubleValue());
        } else if (object.getClass().equals(Boolean.class)) {
            // True becomes 1 and false becomes 0, which getBoolean reads back through its nonzero
            // test.
            newObject = new BigDecimal((Boolean) object ? 1 : 0);
        } else if (object instanceof List) {
            final List<Object> list = (List<Object>) object;
            // Lists are copied into a new list of normalized elements, whereas maps below are
            // updated entry by entry and returned as the same object.
            newObject = Lists.newArrayListWithCapacity(list.size());
            for (final Object val : list) {
                //noinspection unchecked
                ((List<Object>) newObject).add(normalizeValue(val));
            }
        } else if (object instanceof Map) {
            newObject = object;
            //noinspection unchecked
            for (final Map.Entry<String, Object> entry : ((Map<String, Object>) newObject).entrySet()) {
                entry.setValue(normalizeValue(entry.getValue()));
            }
        } else {
            // Any other type, such as an array, stops normalization with this exception.
            throw new IllegalArgumentException(
                "Unknown object type : " + object.getClass().getSimpleName()
            );
        }
        return newObject;
    }
}
