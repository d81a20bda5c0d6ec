/*
 * Sets whether the camera controller's collisions are enabled from the collision field; undo does
 * nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>CmdSetCameraCollision</b>.
 *
 */
public final class SetCameraCollisionCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public SetCameraCollisionCommand(final VisualizationScreen context) {
    super(context);
    label = "CmdSetCameraCollision";
  }

  // Command
  @Override protected final void run() {
    // With no camera controller the command does nothing, and the value is not kept for later.
    if (context.cameraController != null) {
      context.cameraController.collisionsEnabled = collision;
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public boolean collision;
}
