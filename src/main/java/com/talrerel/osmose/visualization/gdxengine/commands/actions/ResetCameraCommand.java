/*
 * Resets the view. With exactly one item in the scene, it centers that item, releases the
 * connector in AR or white-page viewer mode, and resets the render controller. In every case it
 * then asks the camera controller to reset its view, animated or not. Not undoable.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>CmdResetCamera</b>.
 *
 */
public final class ResetCameraCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public ResetCameraCommand(final VisualizationScreen screen) {
    super(screen);
    label = "CmdResetCamera";
    undoable = false;
  }

  // Command
  @Override public final void run() {
    // With zero or several items the centering is skipped and only the camera view is reset.
    if (context.sceneModel.items.size == 1) {
      context.sceneModel.centerSingleItem();
      // The connector is released only in these two render modes.
      if (context.renderModeManager.controller == RenderMode.RENDER_MODE_AR ||
          context.renderModeManager.controller == RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER) {
        context.sceneModel.releaseConnector();
      }
      context.renderController.reset();
    }

    if (context.viewDelegate != null) {
      context.viewDelegate.resetView(animate);
    } else {
      // Without a camera controller the problem is only logged; run does not throw.
      Gdx.app.error("CmdResetCamera Error", "no camera manipulator");
    }
  }

  @Override public final void undo() {
    // Undo not supported
  }

  @Override public final String toString() {
    return super.toString() + " []";
  }

  // *********************
  // Properties
  // *********************
  public boolean animate;
}
