/*
 * A scene node with nothing beyond the shared fields; its serializer only reads and writes id,
 * name, position and rotation.
 */
package com.talrerel.poi.serialization;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.scene.serialization.SceneNode;

public class PoiInformation extends SceneNode
{
    public static Json.Serializer<PoiInformation> serializer()
    {
        return new Json.Serializer()
        {
            public final Object read(final Json json, final JsonValue jsonData, final Class type)
            {
                final PoiInformation information = new PoiInformation();
                // All four shared fields come from this same JSON object, and POSITION and
                // ROTATION must be present.
                SceneNode.readFields(json, jsonData, information);
                return information;
            }

            public final void write(final Json json, final Object object, final Class type)
            {
                final PoiInformation information = (PoiInformation) object;
                // writeFields emits only fields, so this serializer opens and closes the object
                // around them.
                json.writeObjectStart();
                SceneNode.writeFields(json, information);
                json.writeObjectEnd();
            }
        };
    }
}
