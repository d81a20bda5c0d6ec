/*
 * Copies the enabled field into the context's needsRefresh flag when run; undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>MultiSelectionCommand</b>.
 *
 */
public final class MultiSelectionCommand extends Command {

  // *********************
  // Instance
  // *********************
  public MultiSelectionCommand(final VisualizationScreen context) {
    super(context);
    label = "Command MultiSelection";
  }

  @Override protected final void run() {
    // The flag is assigned, not only raised, so running with enabled false clears a pending
    // refresh.
    context.needsRefresh = enabled;
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public boolean enabled;
}
