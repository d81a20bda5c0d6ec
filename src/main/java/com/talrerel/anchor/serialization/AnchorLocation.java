/*
 * Maps a list of anchor location strings to and from JSON under the key "location". Read builds a
 * fresh instance and write emits the same key, so the two round-trip.
 */
package com.talrerel.anchor.serialization;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

public class AnchorLocation
{
    public Array<String> locations;

    public static Json.Serializer<AnchorLocation> serializer()
    {
        return new Json.Serializer()
        {
            public final Object read(final Json json, final JsonValue jsonData, final Class type)
            {
                final AnchorLocation location = new AnchorLocation();
                location.locations =
                        json.readValue(Array.class, String.class, jsonData.get("location"));
                return location;
            }

            public final void write(final Json json, final Object object, final Class knownType)
            {
                final AnchorLocation location = (AnchorLocation) object;
                // Only a named field is written, with no object start. The caller must already
                // have an object open, as AnchorSet does for "male".
                json.writeValue("location", location.locations, Array.class, String.class);
            }
        };
    }
}
