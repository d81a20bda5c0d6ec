/*
 * Writes a placement as a position array of three floats and a rotation array of four.
 */
package com.talrerel.osmose.core.export.json.serializer;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.serialization.Serializer;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.core.util.json.JsonWriter;

public final class TransformationSerializer implements Serializer {
  @Override
  public final void write(Object o, Object o1) {
    JsonWriter writer = (JsonWriter) o;
    Placement transformation = (Placement) o1;

    // Component order is fixed, x, y, z for position and x, y, z, w for rotation, and readers must
    // follow it.
    writer.addFloats("position", Lists.newArrayList(
        transformation.position.x,
        transformation.position.y,
        transformation.position.z
    ));

    writer.addFloats("rotation", Lists.newArrayList(
        transformation.rotation.x,
        transformation.rotation.y,
        transformation.rotation.z,
        transformation.rotation.w
    ));
  }
}
