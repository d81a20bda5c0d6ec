/*
 * Sets the snap setting from the enabled field when run. The setter is static, so the change
 * reaches every VisualizationScreen, not only this command's context. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>MagnetismCommand</b>.
 *
 */
public final class MagnetismCommand extends Command {

  // *********************
  // Instance
  // *********************
  public MagnetismCommand(final VisualizationScreen context) {
    super(context);
    label = "Command Magnetism";
  }

  @Override protected final void run() {
    VisualizationScreen.setSnapEnabled(enabled);
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public boolean enabled;
}
