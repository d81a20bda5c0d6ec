/*
 * Static helpers for 2D points: Euclidean distance and signed component differences (first minus
 * second), where a null argument gives 0 instead of throwing.
 */
package com.talrerel.osmose.visualization.gdxengine.scene;

import com.badlogic.gdx.math.Vector2;

/**
 * Useful methods to handle 2D coordinates
 */
public final class Vectors {
  public static double distance(Vector2 p1, Vector2 p2) {
    float deltaX = deltaX(p1, p2);
    float deltaY = deltaY(p1, p2);
    return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
  }

  public static float deltaX(Vector2 v1, Vector2 v2) {
    return v1 != null && v2 != null ? v1.x - v2.x : 0;
  }

  public static float deltaY(Vector2 v1, Vector2 v2) {
    return v1 != null && v2 != null ? v1.y - v2.y : 0;
  }
}
