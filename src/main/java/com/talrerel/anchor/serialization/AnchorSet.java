/*
 * Holds one male anchor location and a list of female anchor placements, nested under an "anchor"
 * object in JSON. Read tolerates a missing "anchor", "female" or "male" entry and keeps the
 * constructor's defaults in that case. Write leaves out empty parts, so an empty set becomes an
 * empty "anchor" object.
 */
package com.talrerel.anchor.serialization;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

public class AnchorSet
{
    public AnchorLocation maleLocation;
    public Array<AnchorPlacement> femaleItems;

    public AnchorSet()
    {
        // Non-null by default, so a read with no "female" key still yields an empty list.
        femaleItems = new Array<AnchorPlacement>();
    }

    public static Json.Serializer<AnchorSet> serializer()
    {
        return new Json.Serializer()
        {
            public final Object read(final Json json, final JsonValue jsonData, final Class type)
            {
                final AnchorSet set = new AnchorSet();
                final JsonValue mappedAnchorData = jsonData.get("anchor");
                if (mappedAnchorData != null)
                {
                    final JsonValue mappedFemalesAnchors = mappedAnchorData.get("female");
                    if (mappedFemalesAnchors != null)
                    {
                        set.femaleItems =
                                json.readValue(
                                        Array.class,
                                        AnchorPlacement.class,
                                        mappedFemalesAnchors);
                    }
                    final JsonValue mappedMaleAnchor = mappedAnchorData.get("male");
                    if (mappedMaleAnchor != null)
                    {
                        set.maleLocation = json.readValue(AnchorLocation.class, mappedMaleAnchor);
                    }
                }
                return set;
            }

            public final void write(final Json json, final Object object, final Class type)
            {
                final AnchorSet set = (AnchorSet) object;

                // This is a named object start, so the enclosing serializer must already have an
                // object open.
                json.writeObjectStart("anchor");

                if (set.femaleItems != null && set.femaleItems.size > 0)
                {
                    json.writeValue("female", set.femaleItems, Array.class, AnchorPlacement.class);
                }

                // When maleLocation is set, its locations must be non-null, since size is read
                // directly.
                if (set.maleLocation != null && set.maleLocation.locations.size > 0)
                {
                    // The "male" object is opened here because the AnchorLocation serializer
                    // writes only its key.
                    json.writeObjectStart("male");
                    json.writeValue(set.maleLocation, AnchorLocation.class);
                    json.writeObjectEnd();
                }

                json.writeObjectEnd();
            }
        };
    }
}
