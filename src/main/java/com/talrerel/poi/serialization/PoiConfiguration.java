/*
 * Serializes a scene node that also lists anchor ids. In JSON, anchor_id may be one string or an
 * array. Read turns both forms into a list, while write always emits an array, so a single id that
 * is read in comes back out as a one-element array.
 */
package com.talrerel.poi.serialization;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.scene.serialization.SceneNode;

import java.util.ArrayList;
import java.util.List;

public class PoiConfiguration extends SceneNode
{
    public List<String> anchorIds;
    public boolean active;

    public static Json.Serializer<PoiConfiguration> serializer()
    {
        return new Json.Serializer()
        {
            public final Object read(final Json json, final JsonValue jsonData, final Class type)
            {
                final PoiConfiguration configuration = new PoiConfiguration();
                SceneNode.readFields(json, jsonData, configuration);
                // anchor_id may be either an array or a single string
                if (jsonData.get("anchor_id").isArray())
                {
                    // For example, ["a","b"] gives a two-element list, while "a" takes the else
                    // branch and gives a list of one.
                    configuration.anchorIds = json.readValue("anchor_id", ArrayList.class, jsonData);
                }
                else
                {
                    final String anchorId = json.readValue("anchor_id", String.class, jsonData);
                    configuration.anchorIds = new ArrayList<>();
                    configuration.anchorIds.add(anchorId);
                }
                return configuration;
            }

            public final void write(final Json json, final Object object, final Class type)
            {
                final PoiConfiguration configuration = (PoiConfiguration) object;
                // Opens its own object, since writeFields writes fields only.
                json.writeObjectStart();
                SceneNode.writeFields(json, configuration);
                json.writeValue("anchor_id", configuration.anchorIds, List.class, String.class);
                json.writeObjectEnd();
            }
        };
    }
}
