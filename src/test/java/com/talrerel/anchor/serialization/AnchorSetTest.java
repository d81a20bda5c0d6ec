/*
 * Checks that AnchorSet, with serializers registered for it and for its nested placement and
 * location types, reads a JSON "anchor" object into female placements and a male location. It also
 * writes the set back so that a second read gives the same values. One Json instance from json()
 * does both the read and the write. A document with no "anchor" key must give an empty female list
 * and no male location.
 */
package com.talrerel.anchor.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.StringWriter;

import org.junit.Test;

public class AnchorSetTest {

    /**
     * All three serializers are registered on one instance, so nested placements and locations are
     * read and written by their own serializers as well.
     */
    private static Json json() {
        final Json json = new Json(JsonWriter.OutputType.json);
        json.setSerializer(AnchorSet.class, AnchorSet.serializer());
        json.setSerializer(AnchorPlacement.class, AnchorPlacement.serializer());
        json.setSerializer(AnchorLocation.class, AnchorLocation.serializer());
        return json;
    }

    @Test
    public void anchorsReadAndWriteBack() {
        // The keys are upper-case POSITION and ROTATION, and the rotation has four values whose
        // last is read as w; the assertions below check z = 3 and w = 1.
        final String text = "{\"anchor\":{"
                + "\"female\":[{\"id\":\"f1\",\"name\":\"top\",\"POSITION\":[1,2,3],\"ROTATION\":[0,0,0,1],"
                + "\"location\":[\"wall\",\"floor\"]}],"
                + "\"male\":{\"location\":[\"wall\"]}}}";
        final Json json = json();

        final AnchorSet set = json.fromJson(AnchorSet.class, text);
        assertEquals(1, set.femaleItems.size);
        final AnchorPlacement female = set.femaleItems.first();
        assertEquals("f1", female.id);
        assertEquals(3f, female.position.z, 0f);
        assertEquals(1f, female.rotation.w, 0f);
        assertEquals("floor", female.location.locations.get(1));
        assertEquals("wall", set.maleLocation.locations.first());

        // The writer opens a named "anchor" field, so it is written inside an enclosing object.
        final StringWriter out = new StringWriter();
        // setWriter sends the output into the StringWriter, and the surrounding object start and
        // end make the text a complete object.
        json.setWriter(out);
        json.writeObjectStart();
        json.writeValue(set, AnchorSet.class);
        json.writeObjectEnd();
        final String written = out.toString();
        // Reading the written text with the same instance checks the round trip, down to the two
        // locations of the placement.
        final AnchorSet again = json.fromJson(AnchorSet.class, written);
        assertEquals("f1", again.femaleItems.first().id);
        assertEquals("top", again.femaleItems.first().name);
        assertEquals(2f, again.femaleItems.first().position.y, 0f);
        assertEquals(2, again.femaleItems.first().location.locations.size);
        assertEquals("wall", again.maleLocation.locations.first());
    }

    @Test
    public void missingAnchorKeyGivesEmptySet() {
        // "{}" has no "anchor" key at all.
        final AnchorSet set = json().fromJson(AnchorSet.class, "{}");
        assertEquals(0, set.femaleItems.size);
        assertNull(set.maleLocation);
    }
}
