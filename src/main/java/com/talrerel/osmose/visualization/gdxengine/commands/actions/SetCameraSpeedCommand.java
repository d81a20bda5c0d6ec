package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.camera.OrbitCameraController;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>CmdSetCameraSpeed</b>: the user's zoom and rotation speeds of the orbit camera, as factors of
 * the speeds of the current sensitivity.
 *
 */
public final class SetCameraSpeedCommand extends Command {

  /** Factors kept between commands, so setting one speed keeps the other. */
  private static float zoomFactor = 1f;
  private static float rotateFactor = 1f;

  public SetCameraSpeedCommand(final VisualizationScreen context) {
    super(context);
    label = "CmdSetCameraSpeed";
    undoable = false;
  }

  @Override protected final void run() {
    // NaN leaves that speed as it is.
    if (!Float.isNaN(zoomSpeed)) {
      zoomFactor = zoomSpeed;
    }
    if (!Float.isNaN(rotationSpeed)) {
      rotateFactor = rotationSpeed;
    }
    OrbitCameraController.setSpeedFactors(zoomFactor, rotateFactor);
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  public float zoomSpeed = Float.NaN;
  public float rotationSpeed = Float.NaN;
}
