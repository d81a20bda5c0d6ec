/*
 * Finds a furniture item by id in the scene model and calls setLocked on it with the enabled flag,
 * start time and reversed flag. An id with no item raises FurnitureNotFoundException. Undo does
 * nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.models.exceptions.FurnitureNotFoundException;

/**
 * <b>CmdRotateTexture</b>.
 *
 */
public final class RotateTextureCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public RotateTextureCommand(final VisualizationScreen context) {
    super(context);
    label = "CmdRotateTexture";
  }

  // Command
  @Override protected final void run() throws FurnitureNotFoundException {
    final Furniture2 selection = context.sceneModel.findItemById(furnitureId);
    if (selection != null) {
      selection.setLocked(enabled, startTime, reversed);
    } else {
      // An unknown id throws rather than being skipped. For example, furnitureId 42 gives the
      // message "Furniture ID 42 does not exist".
      throw new FurnitureNotFoundException("Furniture ID " + String.valueOf(furnitureId) +
                                           " does not exist");
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  /**
   * Appends the fields as enabled|furnitureId|startTime|reversed, e.g. " [true|42|0|false ]" after
   * the parent text.
   */
  @Override public final String toString() {
    return super.toString() + " [" + (enabled ? "true" : "false") + "|" + furnitureId + "|" +
           startTime + "|" + (reversed ? "true" : "false") + " ]";
  }

  // *********************
  // Properties
  // *********************
  public boolean enabled;
  public long furnitureId;
  public long startTime;
  public boolean reversed;
}
