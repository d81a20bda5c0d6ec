/*
 * A command that swaps the static option flags on VisualizationListener for option. It keeps the
 * replaced value so undo can put it back.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

/**
 * <b>CmdSetRenderOption</b>: replaces the engine's option flags (see VisualizationListener).
 *
 */
public final class SetRenderOptionCommand extends Command {

  private int previous;

  public SetRenderOptionCommand(final VisualizationScreen context) {
    super(context);
    label = "CmdSetRenderOption";
  }

  @Override protected final void run() {
    // Captured at run time, so undo restores the flags as they were just before this run, not as
    // they were when the command was built.
    previous = VisualizationListener.optionFlags;
    VisualizationListener.optionFlags = option;
  }

  @Override protected final void undo() {
    VisualizationListener.optionFlags = previous;
  }

  public int option;
}
