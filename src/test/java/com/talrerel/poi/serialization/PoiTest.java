/*
 * Round-trips a POI document through libGDX Json using the serializers of Poi and its two entry
 * types. It reads one information entry and one configuration entry and checks their values,
 * including a lone anchor_id read into a list. It then writes the Poi back inside an enclosing
 * object, reads that output again and compares the same fields.
 */
package com.talrerel.poi.serialization;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.StringWriter;
import java.util.List;

import org.junit.Test;

public class PoiTest {

    @Test
    public void poiReadsAndWritesBack() {
        final Json json = new Json(JsonWriter.OutputType.json);
        // All three serializers must be registered before fromJson, since a Poi holds both entry
        // types.
        json.setSerializer(PoiInformation.class, PoiInformation.serializer());
        json.setSerializer(PoiConfiguration.class, PoiConfiguration.serializer());
        json.setSerializer(Poi.class, Poi.serializer());
        final String text = "{\"poi\":{"
                + "\"information\":[{\"id\":\"i1\",\"name\":\"info\",\"POSITION\":[1,2,3],\"ROTATION\":[0,0,0,1]}],"
                + "\"configuration\":[{\"id\":\"c1\",\"name\":\"conf\",\"POSITION\":[0,0,0],\"ROTATION\":[0,1,0,0],"
                + "\"anchor_id\":\"a1\"}]}}";

        final Poi poi = json.fromJson(Poi.class, text);
        assertEquals("i1", poi.information.first().id);
        // POSITION [1,2,3] gives y = 2.
        assertEquals(2f, poi.information.first().position.y, 0f);
        // A single anchor id is read into a list.
        assertEquals(List.of("a1"), poi.configurations.first().anchorIds);

        final StringWriter out = new StringWriter();
        json.setWriter(out);
        // The Poi is written inside an enclosing object, the same shape as the input, and the same
        // fromJson call reads the output back.
        json.writeObjectStart();
        json.writeValue(poi, Poi.class);
        json.writeObjectEnd();

        final Poi again = json.fromJson(Poi.class, out.toString());
        assertEquals("info", again.information.first().name);
        assertEquals(3f, again.information.first().position.z, 0f);
        assertEquals("conf", again.configurations.first().name);
        // ROTATION [0,1,0,0] gives y = 1 after the round trip.
        assertEquals(1f, again.configurations.first().rotation.y, 0f);
        assertEquals(List.of("a1"), again.configurations.first().anchorIds);
    }
}
