/*
 * Sets the camera controller's minimum and maximum distance, each only when its field holds a
 * finite value. Unlike its sibling commands, it sets no label.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>SetCameraRangeCommand</b>.
 *
 */
public final class SetCameraRangeCommand extends Command {

  // *********************
  // Instance
  // *********************
  public SetCameraRangeCommand(final VisualizationScreen context) {
    super(context);
  }

  // Infinite values leave the current distance unchanged
  @Override protected final void run() {
    // Float.isInfinite catches both infinities, while NaN is not infinite and is assigned. For
    // example, nearDistance 2 with farDistance left at its default changes only minDistance.
    if (!Float.isInfinite(nearDistance)) {
      if (context.cameraController != null) { context.cameraController.minDistance = nearDistance; }
    }
    if (!Float.isInfinite(farDistance)) {
      if (context.cameraController != null) { context.cameraController.maxDistance = farDistance; }
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public float nearDistance = Float.POSITIVE_INFINITY;
  /**
   * Both fields default to positive infinity, so an unset field leaves its distance as it was.
   */
  public float farDistance = Float.POSITIVE_INFINITY;
}
