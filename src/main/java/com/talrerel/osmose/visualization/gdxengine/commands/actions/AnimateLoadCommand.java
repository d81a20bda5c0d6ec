/*
 * When the screen has a camera controller, releases the scene model's connector, refreshes AR
 * tracking and then updates the controller's tween animator once, by 0 or by 4 depending on the
 * animate flag. Without a camera controller, run does nothing at all. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.camera.CameraController;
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
    label = "CmdAnimateLoad";
  }

  // Command
  @Override protected final void run() {
    if (context.viewDelegate != null) {
      context.sceneModel.releaseConnector();
      context.updateArTracking();
      final CameraController manipulator = context.viewDelegate;
      if (manipulator.enabled && manipulator.tween != null) {
        // With animate set, the animator is updated by 0.0 and the tween stays where it is.
        // Otherwise it is updated by 4.0 in a single step. The tween must exist and the controller
        // must be enabled, or this step is skipped.
        manipulator.tween.animator.update(animate ? 0.0F : 4.0F);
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
