/*
 * Clears the point-of-interest selection or reshows the accessory menu's world node, depending on
 * the scene controller's menu mode. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.SceneController;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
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
    label = "CmdInfoPOI";
  }

  // Command
  @Override protected final void run() {
    final VisualizationScreen context = this.context;
    // Only the two listed modes act; any other menu mode leaves the scene untouched.
    switch (context.sceneController.menuMode) {
      case FULL_POI:
        // The cast makes Java choose the BasePointRepresentation overload of selectItem for the
        // null argument.
        context.sceneController.selectItem((BasePointRepresentation) null);
        break;
      case ADD_POI_AND_ACCESSORY_MENU:
        // While the accessory menu is active, its world node is set to SHOWN and the selection is
        // kept; a null world is skipped.
        if (context.sceneController.accessoryMenu.isActive()) {
          final SceneController menu = context.sceneController.accessoryMenu;
          if (menu.world != null) {
            menu.world.setMode(SceneNode.Mode.SHOWN);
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
