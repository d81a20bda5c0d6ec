package com.talrerel.osmose.core.util.serialization;

/**
 * Writes one object into a writer, e.g. a JsonWriter.
 */
public interface Serializer<W, T> {

    void write(W writer, T object);

}
