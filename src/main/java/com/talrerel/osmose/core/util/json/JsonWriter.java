/*
 * Builds JSON text by appending to one buffer as calls arrive, so members appear in call order.
 * The constructor opens an outer object and build closes it, so each writer yields one object.
 * addObject, addObjects and addFloats produce nested objects and arrays, passing this writer to a
 * Serializer for each item. Depth counters check that every start has a matching end, and the
 * needsComma flag places commas between siblings.
 */
package com.talrerel.osmose.core.util.json;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.serialization.Serializer;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Convenience class that aims at easing building json
 * Supports setting attribute names and values
 * Boolean, Integer, Float, Long, String values are allowed
 */
public final class JsonWriter {

    private final StringBuilder output;

    /**
     * Count open structures. Each end method throws when its counter is already zero, and build
     * throws if any count remains.
     */
    private int attributeDepth;
    private int arrayDepth;
    private int objectDepth;

    /**
     * Set whenever an attribute, object or array ends, so the next sibling gets a leading comma.
     * It is cleared when an object or array opens, since the first member inside needs none.
     */
    private boolean needsComma;

    public JsonWriter() {
        output = new StringBuilder(5000);
        startObject(null);
    }

    public final String build() {
        endObject();
        // endObject closes the object opened by the constructor, so build works only once: a
        // second call finds objectDepth at zero and throws.
        if (arrayDepth + attributeDepth + objectDepth > 0) {
            throw new IllegalStateException("Cannot create output : " +
                    "remaining arrays : " + arrayDepth +
                    ", remaining attributes" + attributeDepth +
                    ", remaining objects : " + objectDepth);
        }
        return output.toString();
    }

    // ------  Basic Types ------ //

    public final void setBoolean(final String name, final Boolean value) {
        // A null value writes nothing at all, not a JSON null; the other setters behave the same
        // way.
        if (value != null) {
            writeAttribute(name, value ? "true" : "false");
        }
    }

    public final void setInteger(final String name, final Integer value) {
        if (value != null) {
            writeAttribute(name, value.toString());
        }
    }


    public final void setFloat(final String name, final Float value) {
        if (value != null) {
            // Float.toString writes large or small values in exponent form, such as 1.0E10, which
            // JSON syntax accepts.
            writeAttribute(name, value.toString());
        }
    }

    public final void setLong(final String name, final Long value) {
        if (value != null) {
            writeAttribute(name, value.toString());
        }
    }

    public final void setString(final String name, final String value) {
        if (value != null) {
            writeAttribute(name, quote(value));
        }
    }

    private void writeAttribute(final String name, final String value) {
        startAttribute(name);
        output.append(value);
        endAttribute();
    }

    // ------  Collection Types ------ //

    public final <T> void addObjects(
            final String name,
            final Collection<T> items,
            final Serializer<JsonWriter, T> objectWriter
    ) {
        // An empty collection writes nothing, not an empty array, so a reader sees the key as
        // absent.
        if (!items.isEmpty()) {
            startArray(name);
            for (final T item : items) {
                startObject(null);
                objectWriter.write(this, item);
                endObject();
            }
            endArray();
        }
    }

    public final void addFloats(
            final String name,
            final Collection<Float> floats
    ) {
        // Every float is converted before the array opens, so a null element throws
        // NullPointerException before anything is written.
        final ArrayList<String> values = Lists.newArrayListWithCapacity(floats.size());
        for (final Float aFloat : floats) {
            values.add(aFloat.toString());
        }

        if (!values.isEmpty()) {
            startArray(name);
            for (final String value : values) {
                // Elements use a null key, so only a separating comma and the value are appended.
                startAttribute(null).output.append(value);
                endAttribute();
            }
            endArray();
        }

    }

    public final <T> void addObject(
            final String name,
            final T item,
            final Serializer<JsonWriter, T> objectWriter
    ) {
        // Unlike addObjects, this always writes the object, which is {} when the serializer adds
        // nothing.
        startObject(name);
        objectWriter.write(this, item);
        endObject();
    }


    // ------  Internals ------ //
    private static String quote(final String aString) {
        final String q;
        if (aString == null) {
            q = null;
        } else {
            String escaped;
            // Backslashes are doubled first and quotes escaped afterwards, so the backslash added
            // before a quote is not doubled again: a"b becomes "a\"b".
            if (aString.indexOf('\\') != -1) {
                final StringBuilder builder = new StringBuilder(aString.length() + 2);
                final int length = aString.length();
                for (int i = 0; i < length; i++) {
                    final char c = aString.charAt(i);
                    if (c == '\\') {
                        builder.append('\\');
                    }
                    builder.append(c);
                }
                escaped = builder.toString();
            } else {
                escaped = aString;
            }

            if (escaped.indexOf('\"') != -1) {
                final StringBuilder builder = new StringBuilder(escaped.length() + 2);
                final int length = escaped.length();
                for (int i = 0; i < length; i++) {
                    final char c = escaped.charAt(i);
                    if (c == '\"') {
                        builder.append('\\');
                    }
                    builder.append(c);
                }
                escaped = builder.toString();
            }
            q = new StringBuilder(escaped.length() + 2)
                    .append('"').append(escaped).append('"').toString();
        }
        return q;
    }

    // ------  Structure utils ------ //

    private JsonWriter startAttribute(final String key) {
        // Returns this so addFloats can append the value directly to output after the key and
        // comma are written.
        if (needsComma) {
            output.append(',');
        }
        if (key != null) {
            output.append(quote(key)).append(':');
        }
        attributeDepth++;
        return this;
    }

    private JsonWriter endAttribute() {
        if (attributeDepth <= 0) {
            throw new IllegalStateException("Trying to end an attribute, but no attribute was started");
        }
        attributeDepth--;
        needsComma = true;
        return this;
    }

    private JsonWriter startObject(final String key) {
        if (needsComma) {
            output.append(',');
        }
        needsComma = false;
        if (key != null) {
            output.append(quote(key)).append(':');
        }
        output.append('{');
        objectDepth++;
        return this;
    }

    private JsonWriter endObject() {
        if (objectDepth <= 0) {
            throw new IllegalStateException("Trying to end an object, but no object was started");
        }
        output.append('}');
        objectDepth--;
        needsComma = true;
        return this;
    }

    private JsonWriter startArray(final String key) {
        if (needsComma) {
            output.append(',');
        }
        needsComma = false;
        if (key != null) {
            output.append(quote(key)).append(':');
        }
        output.append('[');
        arrayDepth++;
        return this;
    }

    private JsonWriter endArray() {
        if (arrayDepth <= 0) {
            throw new IllegalStateException("Trying to end an array, but no array was started");
        }
        output.append(']');
        arrayDepth--;
        needsComma = true;
        return this;
    }

}
