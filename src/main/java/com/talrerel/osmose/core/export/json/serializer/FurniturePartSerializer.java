/*
 * Writes the JSON fields shared by furniture parts: relationship and parent ids, then the part id
 * and compatibility target id under keys each subclass supplies.
 */
package com.talrerel.osmose.core.export.json.serializer;

import com.talrerel.osmose.core.util.serialization.Serializer;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.util.json.JsonWriter;

public abstract class FurniturePartSerializer<T extends FurniturePart> implements Serializer<JsonWriter, T> {
  @Override
  public void write(JsonWriter writer, T model) {
    // Subclasses call this first from their own write, before adding their own fields.
    writer.setLong("relationship_id", model.relationship().id());
    writer.setLong("parent_id", model.relationship().location().parentId);
    writer.setLong(getEntityIdKey(), model.id());
    writer.setLong(getTargetIdKey(), model.relationship().compatibility().targetId);
  }

  abstract String getEntityIdKey();

  abstract String getTargetIdKey();
}
