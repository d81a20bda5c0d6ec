/*
 * Holds a point of interest's information nodes and configuration nodes under a "poi" JSON object,
 * and each element goes through its own serializer. Read keeps the constructor's empty arrays when
 * "poi", "information" or "configuration" is missing. Write skips null or empty arrays, so a Poi
 * with nothing in it becomes an empty "poi" object.
 */
package com.talrerel.poi.serialization;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

public class Poi
{
    public Array<PoiInformation> information;
    public Array<PoiConfiguration> configurations;

    public Poi()
    {
        // Non-null defaults let callers iterate without checks, even after reading data with no
        // entries.
        information = new Array<>();
        configurations = new Array<>();
    }

    public static Json.Serializer<Poi> serializer()
    {
        return new Json.Serializer()
        {
            public final Object read(final Json json, final JsonValue jsonData, final Class type)
            {
                final Poi poi = new Poi();
                final JsonValue mappedData = jsonData.get("poi");
                if (mappedData != null)
                {
                    final JsonValue mappedInformation = mappedData.get("information");
                    if (mappedInformation != null)
                    {
                        poi.information = json.readValue(Array.class, PoiInformation.class, mappedInformation);
                    }
                    // The JSON key is the singular "configuration", which matches write below.
                    final JsonValue mappedConfigurations = mappedData.get("configuration");
                    if (mappedConfigurations != null)
                    {
                        poi.configurations = json.readValue(Array.class, PoiConfiguration.class, mappedConfigurations);
                    }
                }
                return poi;
            }

            public final void write(final Json json, final Object object, final Class type)
            {
                final Poi poi = (Poi) object;

                // Writes a named object, so the caller must already have an object open.
                json.writeObjectStart("poi");
                if (poi.information != null && poi.information.size > 0)
                {
                    json.writeValue(
                            "information",
                            poi.information,
                            Array.class,
                            PoiInformation.class);
                }
                // For example, one configuration and no information writes only a "configuration"
                // array inside "poi".
                if (poi.configurations != null && poi.configurations.size > 0)
                {
                    json.writeValue(
                            "configuration",
                            poi.configurations,
                            Array.class,
                            PoiConfiguration.class);
                }
                json.writeObjectEnd();
            }
        };
    }
}
