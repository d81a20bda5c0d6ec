package com.talrerel.osmose.core.loader;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/** Shared marker center, origin and axis settings. */
public final class MarkerConfig {
  /**
   * Mutable static settings shared by the whole process; each field stays null until some caller
   * assigns it.
   */
  public static Model3D.MarkerCenter markerCenter;
  public static Model3D.AxisPosition xAxisPosition;
  public static Model3D.AxisPosition yAxisPosition;
  public static Model3D.AxisPosition zAxisPosition;
  public static Vector3 markerOrigin;
}
