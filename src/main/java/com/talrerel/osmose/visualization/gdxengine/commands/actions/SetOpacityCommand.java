/*
 * Looks up a furniture item by id in the scene model and calls setSelected on it with the enabled
 * flag, start time and reversed flag. An id with no item raises FurnitureNotFoundException. Undo
 * does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.models.exceptions.FurnitureNotFoundException;

/**
 * <b>CmdSetOpacity</b>.
 *
 */
public final class SetOpacityCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public SetOpacityCommand(final VisualizationScreen context) {
    super(context);
    label = "CmdSetOpacity";
  }

  // Command
  @Override protected final void run() throws FurnitureNotFoundException {
    final Furniture2 selection = context.sceneModel.findItemById(furnitureId);
    if (selection != null) {
      selection.setSelected(enabled, startTime, reversed);
    } else {
      // A null lookup result means no item has that id. The id goes into the message, e.g.
      // "Furniture ID 7 does not exist".
      throw new FurnitureNotFoundException("Furniture ID " + String.valueOf(furnitureId) +
                                           " does not exist");
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  @Override public final String toString() {
    // Formats the fields as enabled|furnitureId|startTime|reversed, e.g. " [false|7|120|true ]"
    // after the parent text.
    return super.toString() + " [" + (enabled ? "true" : "false") + "|" + furnitureId + "|" + startTime +
           "|" + (reversed ? "true" : "false") + " ]";
  }

  // *********************
  // Properties
  // *********************
  public boolean enabled;
  public long furnitureId;
  public long startTime;
  public boolean reversed;
}
