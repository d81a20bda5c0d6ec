package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.camera.CameraManipulator;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>CmdAnimateLoad</b>.
 *
 */
public final class AnimateLoadCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public AnimateLoadCommand(final VisualizationScreen context) {
    super(context);
    className = "CmdAnimateLoad";
  }

  // Command
  @Override protected final void run() {
    // Without a view delegate nothing happens, not even clearing the scene.
    if (screen.viewDelegate != null) {
      // The scene is cleared before AR tracking is updated.
      screen.sceneModel.clear();
      screen.updateArTracking();
      final CameraManipulator manipulator = screen.viewDelegate;
      // The duration changes only when the manipulator is active and has a load animation.
      if (manipulator.active && manipulator.controls.loadAnimation != null) {
        manipulator.controls.loadAnimation.setDuration(animate ? 0.0F : 4.0F);
      }
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public boolean animate;
}
