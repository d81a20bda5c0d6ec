/*
 * Hands the pageSize vector to the scene model's setFootprint when run; undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>CmdSetWhitePageSize</b>.
 *
 */
public final class SetWhitePageSizeCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public SetWhitePageSizeCommand(final VisualizationScreen screen) {
    super(screen);
    label = "CmdSetWhitePageSize";
  }

  @Override protected final void run() {
    // No null check: sceneModel must be set, and a null pageSize is passed on as is.
    context.sceneModel.setFootprint(pageSize);
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public Vector2 pageSize;
}
