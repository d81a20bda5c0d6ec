/*
 * Turns the context's viewer on or off from the enabled field. Undo applies the opposite value.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>CmdMultiFurniture</b>.
 *
 */
public final class MultiFurnitureCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public MultiFurnitureCommand(final VisualizationScreen context) {
    super(context);
    label = "CmdMultiFurniture";
  }

  @Override protected final void run() {
    context.setViewerEnabled(enabled);
  }

  @Override protected final void undo() {
    // Undo sets the viewer to the negation of enabled and records no prior state. Undoing a run
    // that left the viewer unchanged still flips it.
    context.setViewerEnabled(!enabled);
  }

  // *********************
  // Properties
  // *********************
  public boolean enabled;
}
