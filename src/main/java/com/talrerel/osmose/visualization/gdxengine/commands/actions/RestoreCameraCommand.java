/*
 * Calls onExit on the camera controller's active controller; not undoable.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>CmdRestoreCamera</b>.
 *
 */
public final class RestoreCameraCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public RestoreCameraCommand(final VisualizationScreen context) {
    super(context);
    label = "CmdRestoreCamera";
    undoable = false;
  }

  @Override protected final void run() {
    // No null checks: viewDelegate and its activeController must be set, or this throws
    // NullPointerException.
    context.viewDelegate.activeController.onExit();
  }

  @Override protected final void undo() {
    // Undo not supported
  }
}
