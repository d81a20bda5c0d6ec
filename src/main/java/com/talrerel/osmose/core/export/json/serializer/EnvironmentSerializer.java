/*
 * Writes an environment as its type followed by data for that type. That data is nothing, a server
 * capture id, or the room configuration. The room is serialized with the same IdCounter, so its id
 * continues the project's configuration numbering.
 */
package com.talrerel.osmose.core.export.json.serializer;

import com.talrerel.osmose.core.util.serialization.Serializer;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.util.json.JsonWriter;

public final class EnvironmentSerializer implements Serializer {
  private final IdCounter counter;

  @Override
  public final void write(Object o, Object o1) {
    JsonWriter writer = (JsonWriter) o;
    EnvironmentManager manager = (EnvironmentManager) o1;

    // The type is written before the switch, so it is already in the writer when an unsupported
    // type throws.
    writer.setString("environment_type", manager.type().dbValue());

    switch (manager.type()) {
      case NONE:
        break;
      case SERVER_CAPTURE:
        writer.setLong(
            "server_capture",
            manager.serverCaptures().capture().get().id()
        );
        break;
      case ROOM_3D:
        writer.addObject("room",
            manager.room().configuration(),
            new ConfigurationSerializer(counter)
        );
        break;
      default:
        throw new IllegalArgumentException("Unsupported environment type : " + manager.type());
    }
  }

  public EnvironmentSerializer(IdCounter counter) {
    this.counter = counter;
  }
}
