package com.talrerel.osmose.core.loader;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/** Shared marker center, origin and axis settings. */
public final class MarkerConfig {
  /**
   * Static mutable settings shared by all users; each one is null until it is assigned.
   */
  public static Model3D.MarkerCenter markerCenter;
  public static Model3D.AxisPosition xAxis;
  public static Model3D.AxisPosition yAxis;
  public static Model3D.AxisPosition zAxis;
  public static Vector3 origin;
}
