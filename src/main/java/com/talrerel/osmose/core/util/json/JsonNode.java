/*
 * Tree node built by JsonParser. An attribute holds a raw string value, while an object or array
 * holds its children in a map from name to list. The typed getters take the first child under a
 * key and parse its raw text. They return null when the key is absent or the value is null, and
 * throw when that child is not an attribute. Array elements have null names, so they are all
 * stored under the null key and read back with getChildren(null).
 */
package com.talrerel.osmose.core.util.json;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Json is parsed into this structure
 */
public final class JsonNode {

    public static JsonNode attribute(final String key,
                                     final String value) {
        return new JsonNode(Type.ATTRIBUTE, null, key, value);
    }

    public static JsonNode object(final String key,
                                  final List<JsonNode> children) {
        return new JsonNode(Type.OBJECT, children, key, null);
    }

    // Children grouped by their name
    private final Map<String, List<JsonNode>> children;
    public final String name;
    public final Type type;
    public final String value;

    JsonNode(final Type type,
             final List<JsonNode> children,
             final String name,
             final String value) {
        this.type = type;

        // Groups children by name and keeps their input order within each group. A repeated key
        // keeps every occurrence, and elements without names share the null key, which HashMap
        // allows.
        this.children = Maps.newHashMap();
        if (children != null) {
            for (final JsonNode child : children) {
                List<JsonNode> childrenWithSameKey = this.children.get(child.name);
                if (childrenWithSameKey == null) {
                    childrenWithSameKey = Lists.newArrayList();
                    this.children.put(child.name, childrenWithSameKey);
                }
                childrenWithSameKey.add(child);
            }
        }

        this.name = name;
        this.value = value;
    }

    /**
     * Only attribute nodes carry a value, so a scalar getter used on an object or array fails here
     * rather than returning null.
     */
    private String rawValue() {
        if (!type.equals(Type.ATTRIBUTE)) {
            throw new IllegalStateException("Trying to get as an attribute, is " + type);
        }
        return value;
    }

    public final Float asFloat() {
        final String data = rawValue();
        final Float result;
        if (data != null) {
            // Throws NumberFormatException when the text is not a number.
            result = Float.parseFloat(data);
        } else {
            result = null;
        }
        return result;
    }

    public final List<JsonNode> asArray() {
        if (!type.equals(Type.ARRAY)) {
            throw new IllegalStateException("Trying to get as an array, is " + type);
        }
        return getChildren(null);
    }

    // ------  ATTRS utils ------ //

    public final Optional<JsonNode> optionalChild(final String key) {
        final List<JsonNode> siblings = children.get(key);
        // Returns only the first of several children with the same name, and absent when the key
        // has no children.
        return siblings != null && !siblings.isEmpty() ? Optional.of(siblings.get(0)) : Optional.<JsonNode>absent();
    }

    public final JsonNode firstChild(final String key) {
        try {
            // A missing key makes get return null and the chained call throw NullPointerException,
            // which is rethrown as IllegalStateException.
            return children.get(key).get(0);
        } catch (Exception e) {
            throw new IllegalStateException("Trying to get first child, but no first child exists", e);
        }
    }

    public final Boolean getBoolean(final String key) {
        final Optional<JsonNode> child = optionalChild(key);
        final Boolean result;
        if (child.isPresent()) {
            final String data = child.get().rawValue();
            if (data != null) {
                // parseBoolean is lenient: any text other than "true" in some case gives false
                // rather than an error.
                result = Boolean.parseBoolean(data);
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    public final Float getFloat(final String key) {
        return optionalChild(key).isPresent() ? optionalChild(key).get().asFloat() : null;
    }

    public final Integer getInteger(final String key) {
        final Optional<JsonNode> child = optionalChild(key);
        final Integer result;
        if (child.isPresent()) {
            final String data = child.get().rawValue();
            if (data != null) {
                result = Integer.parseInt(data);
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    public final Long getLong(final String key) {
        final Optional<JsonNode> child = optionalChild(key);
        final Long result;
        if (child.isPresent()) {
            final String data = child.get().rawValue();
            if (data != null) {
                result = Long.parseLong(data);
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    public final String getString(final String key) {
        final Optional<JsonNode> child = optionalChild(key);
        return child.isPresent() ? child.get().rawValue() : null;
    }

    public final List<JsonNode> getChildren(final String key) {
        final List<JsonNode> result = children.get(key);
        // Returns the stored list itself, so a caller that adds to it changes this node. An
        // unknown key gives an immutable empty list.
        return result == null ? Collections.<JsonNode>emptyList() : result;
    }

    public enum Type {
        ARRAY,
        ATTRIBUTE,
        OBJECT;
    }
}
