package com.talrerel.osmose.core.geometry;

/**
 * Surfaces a structure can stand on or hang from.
 */
public enum SupportType {
  floor,
  wall,
  ceiling,
  floor_and_wall,
  wall_or_ceiling,
  floor_or_wall_or_ceiling;
}
