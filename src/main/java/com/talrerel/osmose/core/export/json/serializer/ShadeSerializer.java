/*
 * Writes a shade as JSON: the shared furniture-part fields under shade_id and zone_id, its
 * material ids as one string, and the opaque and rotated flags of its instance state.
 */
package com.talrerel.osmose.core.export.json.serializer;

import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.json.JsonWriter;

public final class ShadeSerializer extends FurniturePartSerializer<Shade> {
  @Override
  public final void write(JsonWriter writer, Shade model) {
    writeShade(writer, model);
  }

  private void writeShade(JsonWriter writer, Shade shade) {
    super.write(writer, shade);
    writer.setString(
        "material_ids",
        Zone.materialIdsToString(shade.relationship().location().targetsFor3D));
    // The state is looked up on the owning configuration by the location's parent id, the same
    // value the base write stores as parent_id.
    InstanceState state = shade.configuration().instanceState(shade.relationship().location().parentId);
    writer.setBoolean("opaque", state.isOpaque());
    writer.setBoolean("rotated", state.isRotated());
  }

  @Override
  final String getEntityIdKey() {
    return "shade_id";
  }

  @Override
  final String getTargetIdKey() {
    return "zone_id";
  }
}
