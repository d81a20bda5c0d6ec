/*
 * Passes the color field to the static highlight-color setter of VisualizationScreen when run;
 * undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>CmdSelectionColor</b>.
 *
 */
public final class SelectionColorCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public SelectionColorCommand(final VisualizationScreen context) {
    super(context);
    label = "CmdSelectionColor";
  }

  @Override protected final void run() {
    // The setter is static, so the color applies to every screen, not only this command's context.
    // A null color is passed on without a check.
    VisualizationScreen.setHighlightColor(color);
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public Color color;
}
