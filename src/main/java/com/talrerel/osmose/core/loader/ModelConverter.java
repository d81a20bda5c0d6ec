/*
 * Converts between the core geometry types and the libGDX and Model3D types used by the 3D engine.
 * Each method copies components field by field into a new object, and toTransformMap applies the
 * same conversion to a whole map keyed by Long.
 */
package com.talrerel.osmose.core.loader;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.core.geometry.FloatQuaternion;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import java.util.Map;

public final class ModelConverter {
    /**
     * Only furniture, accessory and shade have an engine type; any other model type throws
     * IllegalArgumentException naming that type.
     */
    public static Model3D.Type toModel3DType(final ModelType objectType) {
        final Model3D.Type result;
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (objectType) {
            case furniture:
                result = Model3D.Type.furniture;
                break;
            case accessory:
                result = Model3D.Type.accessory;
                break;
            case shade:
                result = Model3D.Type.shade;
                break;
            default:
                throw new IllegalArgumentException("Unsuported model type : " + objectType);
        }
        return result;
    }

    public static Quaternion toQuaternion(final FloatQuaternion quaternion) {
        return new Quaternion(quaternion.x, quaternion.y, quaternion.z, quaternion.w);
    }

    /**
     * Keys are kept as they are. Each Model3D transform becomes a Placement whose position and
     * rotation components are copied, and the result map is sized up front for the input's entry
     * count.
     */
    public static Map<Long, Placement> toTransformMap(final Map<Long, Model3D.Transform> map) {
        final Map<Long, Placement> mappings = Maps.newHashMapWithExpectedSize(map.size());
        for (final Map.Entry<Long, Model3D.Transform> entry : map.entrySet()) {
            final Model3D.Transform transform = entry.getValue();
            final FloatVector3 position = toCoreVector(transform.getPosition());
            final Quaternion rotation = transform.getRotation();
            mappings.put(entry.getKey(), new Placement(position, new FloatQuaternion(rotation.x, rotation.y, rotation.z, rotation.w)));
        }
        return mappings;
    }

    /**
     * Reverses one toTransformMap entry: the Placement's position and rotation become a libGDX
     * vector and quaternion.
     */
    public static Model3D.Transform toModel3D(final Placement transform) {
        return new Model3D.Transform(toGdxVector(transform.position), toQuaternion(transform.rotation));
    }

    public static FloatVector3 toCoreVector(final Vector3 vector) {
        return new FloatVector3(vector.x, vector.y, vector.z);
    }

    public static Vector3 toGdxVector(final FloatVector3 vector) {
        return new Vector3(vector.x, vector.y, vector.z);
    }

}
