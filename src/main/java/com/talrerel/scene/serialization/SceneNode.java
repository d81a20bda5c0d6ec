/*
 * Shared base for serialized scene objects, holding id, name, position and rotation. The
 * serializers of its subclasses here call readFields and writeFields inside a JSON object they
 * open themselves, and these helpers touch only the fields listed. POSITION is a three-number
 * array and ROTATION a four-number array.
 */
package com.talrerel.scene.serialization;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

public class SceneNode
{
    public String id;
    public String name;
    public Vector3 position;
    public Quaternion rotation;

    public static void readFields(final Json json, final JsonValue jsonData, final SceneNode dst)
    {
        dst.id = json.readValue("id", String.class, jsonData);

        dst.name = json.readValue("name", String.class, jsonData);

        // get returns null when a key is missing, and getFloat would then throw, so POSITION and
        // ROTATION must both be present.
        final JsonValue mappedPosition = jsonData.get("POSITION");
        dst.position =
                new Vector3(
                        mappedPosition.getFloat(0),
                        mappedPosition.getFloat(1),
                        mappedPosition.getFloat(2));

        final JsonValue mappedOrientation = jsonData.get("ROTATION");
        // Reads four numbers in x, y, z, w order, the same order writeFields uses.
        dst.rotation =
                new Quaternion(
                        mappedOrientation.getFloat(0),
                        mappedOrientation.getFloat(1),
                        mappedOrientation.getFloat(2),
                        mappedOrientation.getFloat(3));
    }

    public static void writeFields(final Json json, final SceneNode src)
    {
        // POSITION
        json.writeArrayStart("POSITION");
        // position and rotation must be non-null before writing.
        json.writeValue(src.position.x);
        json.writeValue(src.position.y);
        json.writeValue(src.position.z);
        json.writeArrayEnd();
        // ROTATION
        json.writeArrayStart("ROTATION");
        json.writeValue(src.rotation.x);
        json.writeValue(src.rotation.y);
        json.writeValue(src.rotation.z);
        json.writeValue(src.rotation.w);
        json.writeArrayEnd();
        // Id
        json.writeValue("id", src.id);
        // Name
        json.writeValue("name", src.name);
    }
}
