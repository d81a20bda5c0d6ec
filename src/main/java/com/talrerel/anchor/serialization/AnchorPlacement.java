/*
 * Serializes a scene node that carries an anchor location. The node fields and the location's
 * "location" key sit flat in one JSON object. Read parses both from the same value; write opens
 * one object, adds the node fields, then lets the location serializer add its key.
 */
package com.talrerel.anchor.serialization;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.scene.serialization.SceneNode;

public class AnchorPlacement extends SceneNode
{
    public AnchorLocation location;

    public static Json.Serializer<AnchorPlacement> serializer()
    {
        return new Json.Serializer()
        {
            public final Object read(final Json json, final JsonValue jsonData, final Class type)
            {
                final AnchorPlacement placement = new AnchorPlacement();

                SceneNode.readFields(json, jsonData, placement);

                // The whole object is passed, not a child, so "location" is found next to id and
                // name.
                placement.location = json.readValue(AnchorLocation.class, jsonData);

                return placement;
            }

            public final void write(final Json json, final Object object, final Class type)
            {
                final AnchorPlacement placement = (AnchorPlacement) object;

                json.writeObjectStart();

                SceneNode.writeFields(json, placement);

                json.writeValue(placement.location, AnchorLocation.class);

                json.writeObjectEnd();
            }
        };
    }
}
