package com.talrerel.osmose.core.export.json.serializer;

/** Counter shared by the serializers of one export to number the written configurations. */
public final class IdCounter {
  /**
   * Starts at 0. Each configuration write reads the value and then increments it.
   */
  long nextId = 0L;
}
