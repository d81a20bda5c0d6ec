/*
 * Stores the physics value through the static setSampleCount, then registers or unregisters every
 * item in the scene model and invalidates it. Undo resets only the static value.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;

/**
 * <b>CmdSetPhysics</b>.
 *
 */
public final class SetPhysicsCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public SetPhysicsCommand(final VisualizationScreen screen) {
    super(screen);
    label = "CmdSetPhysics";
  }

  @Override protected final void run() {
    VisualizationScreen.setSampleCount(physics);
    if (context.sceneModel != null) {
      // A null scene model or an empty item list leaves only the static value changed.
      if (context.sceneModel.items.size != 0) {
        for (final Furniture2 furniture : context.sceneModel.items) {
          // Any value other than SnapMode.DISABLED registers the item; DISABLED unregisters it.
          furniture.setRegistered(physics != SnapMode.DISABLED);
          furniture.invalidate(true, false);
        }
      }
    }
  }

  @Override protected final void undo() {
    // Undo resets the static value to DISABLED, while the items keep the registration that run
    // gave them.
    VisualizationScreen.setSampleCount(SnapMode.DISABLED);
  }

  // *********************
  // Properties
  // *********************
  public int physics;
}
