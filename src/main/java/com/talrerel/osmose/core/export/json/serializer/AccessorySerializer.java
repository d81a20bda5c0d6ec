/*
 * Writes an accessory as JSON: the shared furniture-part fields, then where it sits on its
 * location, and its transformation.
 */
package com.talrerel.osmose.core.export.json.serializer;

import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.util.json.JsonWriter;

public final class AccessorySerializer extends FurniturePartSerializer<Accessory> {
  @Override
  public final void write(JsonWriter writer, Accessory model) {
    writeAccessory(writer, model);
  }

  private void writeAccessory(JsonWriter writer, Accessory accessory) {
    // Base fields come first, with the accessory_id and location_id keys chosen below.
    super.write(writer, accessory);
    writer.setString(
        "location_internal_id", accessory.relationship().location().firstTargetAsAnchor().targetForCompatibility());

    // orNull writes null when the anchor has no suffix.
    writer.setString(
        "location_internal_id_suffix",
        accessory.relationship().location().firstTargetAsAnchor().suffix().orNull());

    // The level is cast to long to fit setLong.
    writer.setLong("level", (long) accessory.relationship().location().level);

    // The transformation is nested as one object holding position and rotation arrays.
    writer.addObject("accessory_transformation",
        accessory.transformations(), new TransformationSerializer()
    );
  }

  @Override
  final String getEntityIdKey() {
    return "accessory_id";
  }

  @Override
  final String getTargetIdKey() {
    return "location_id";
  }
}
