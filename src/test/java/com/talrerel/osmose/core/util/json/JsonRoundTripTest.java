/*
 * Tests JsonWriter and JsonParser together: a document is written with set and add calls, parsed
 * back into a JsonNode, and read with typed getters. It covers escaping of quotes and backslashes,
 * and longs beyond the int range. It also covers float arrays, and arrays and single objects
 * written through a callback that gets a nested writer and the element. Null values and empty
 * collections are left out. Parsing fails on unbalanced braces, and reading an object node as a
 * scalar fails too.
 */
package com.talrerel.osmose.core.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JsonRoundTripTest {

    /** A saved part as the project export writes it. */
    static final class Part {
        final long id;
        final String name;

        Part(final long id, final String name) {
            this.id = id;
            this.name = name;
        }
    }

    @Test
    public void writtenDocumentParsesBackToTheSameValues() {
        final JsonWriter writer = new JsonWriter();
        writer.setInteger("version", 1);
        // The embedded quotes here, the backslash in the path, and the comma in "shelf, oak" all
        // check that escaping survives the round trip.
        writer.setString("name", "Kitchen \"north\" wall");
        writer.setString("path", "C:\\projects");
        writer.setBoolean("visible", true);
        // 123456789012 is above the int range, so getLong must keep every digit.
        writer.setLong("id", 123456789012L);
        writer.setString("skipped", null);
        writer.addFloats("position", Arrays.asList(1.5f, -2f, 0.25f));
        // The callback runs once per element with a writer for that element's object. Elements
        // keep their order, which is why parts.get(1) is the shelf.
        writer.addObjects("parts", Lists.newArrayList(new Part(7, "door"), new Part(8, "shelf, oak")),
                (w, part) -> {
                    w.setLong("id", part.id);
                    w.setString("name", part.name);
                });
        // addObject writes a single nested object from one value, here the name "living".
        writer.addObject("room", "living", (w, name) -> w.setString("type", name));

        final JsonNode root = JsonParser.parse(writer.build());

        assertEquals(Integer.valueOf(1), root.getInteger("version"));
        assertEquals("Kitchen \"north\" wall", root.getString("name"));
        assertEquals("C:\\projects", root.getString("path"));
        assertTrue(root.getBoolean("visible"));
        assertEquals(Long.valueOf(123456789012L), root.getLong("id"));
        // A null value writes no key at all.
        assertFalse(root.optionalChild("skipped").isPresent());

        // firstChild returns the node stored under the key, and asArray lists its elements in
        // written order; position.get(1) is the -2.
        final List<JsonNode> position = root.firstChild("position").asArray();
        assertEquals(3, position.size());
        assertEquals(Float.valueOf(-2f), position.get(1).asFloat());

        final List<JsonNode> parts = root.firstChild("parts").asArray();
        assertEquals(2, parts.size());
        assertEquals(Long.valueOf(8), parts.get(1).getLong("id"));
        assertEquals("shelf, oak", parts.get(1).getString("name"));
        assertEquals("living", root.firstChild("room").getString("type"));
    }

    @Test
    public void emptyCollectionsAreLeftOutAndNullValuesDropped() {
        final JsonWriter writer = new JsonWriter();
        writer.addFloats("floats", Collections.<Float>emptyList());
        writer.addObjects("parts", Collections.<Part>emptyList(), (w, part) -> w.setLong("id", part.id));
        writer.setString("kept", "yes");
        // The exact output shows that the empty float list and empty object list write nothing
        // (not even an empty array) and that no whitespace is added.
        assertEquals("{\"kept\":\"yes\"}", writer.build());

        // On the parse side, a JSON null reads back as null from getString.
        final JsonNode root = JsonParser.parse("{\"a\":null,\"b\":2}");
        assertNull(root.getString("a"));
        assertEquals(Integer.valueOf(2), root.getInteger("b"));
    }

    @Test
    public void aValueEndingWithABackslashParsesBack() {
        final JsonWriter writer = new JsonWriter();
        // The trailing backslash must be escaped so that the closing quote after it is not read as
        // escaped. Reading "version" afterwards checks that the parser found the end of the
        // string.
        writer.setString("path", "C:\\projects\\");
        writer.setInteger("version", 2);

        final JsonNode root = JsonParser.parse(writer.build());
        assertEquals("C:\\projects\\", root.getString("path"));
        assertEquals(Integer.valueOf(2), root.getInteger("version"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unbalancedDocumentIsRejected() {
        // One closing brace is missing.
        JsonParser.parse("{\"a\":{\"b\":1}");
    }

    @Test(expected = IllegalStateException.class)
    public void readingAnObjectAsAnAttributeFails() {
        // "a" holds an object, so asFloat throws IllegalStateException.
        JsonParser.parse("{\"a\":{\"b\":1}}").firstChild("a").asFloat();
    }
}
