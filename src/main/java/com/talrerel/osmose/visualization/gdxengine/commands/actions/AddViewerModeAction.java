/*
 * A command that sets the viewer's input lock to enabled when run and to its opposite when undone.
 * When the screen has no view delegate, both steps do nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>CmdAddViewerMode</b>: locks or unlocks the camera input of the viewer.
 *
 */
public final class AddViewerModeAction extends Command {

  public AddViewerModeAction(final VisualizationScreen context) {
    super(context);
    label = "CmdAddViewerMode";
  }

  @Override protected final void run() {
    if (context.viewDelegate != null) {
      context.viewDelegate.setInputLocked(enabled);
    }
  }

  @Override protected final void undo() {
    if (context.viewDelegate != null) {
      context.viewDelegate.setInputLocked(!enabled);
    }
  }

  /**
   * Read when run and undo execute, so it must be set before the command runs.
   */
  public boolean enabled;
}
