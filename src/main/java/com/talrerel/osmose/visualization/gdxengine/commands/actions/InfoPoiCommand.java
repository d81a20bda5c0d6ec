package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.core.AccessoryMenu;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.manipulation.Manipulator;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;

/**
 * <b>CmdInfoPOI</b>.
 *
 */
public final class InfoPoiCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public InfoPoiCommand(final VisualizationScreen screen) {
    super(screen);
    className = "CmdInfoPOI";
  }

  // Command
  @Override protected final void run() {
    final VisualizationScreen context = screen;
    // Modes other than SELECTED and ACCESSORIES fall through and do nothing.
    switch (context.sceneController.menuMode) {
      case SELECTED:
        // The cast picks the BasePointRepresentation overload for the null argument.
        context.sceneController.selectItem((BasePointRepresentation) null);
        break;
      case ACCESSORIES:
        // Only an inactive accessory menu clears the selection.
        if (context.sceneController.accessoryMenu.isActive()) {
          final AccessoryMenu menu = context.sceneController.accessoryMenu;
          // If the menu is active but nothing is selected, the command has no effect.
          if (menu.selection != null) {
            menu.manipulator.setMode(Manipulator.Mode.FREE);
          }
        } else {
          context.sceneController.selectItem((BasePointRepresentation) null);
        }
        break;
    }
  }

  @Override protected final void undo() {
    // Undo not supported
  }
}
