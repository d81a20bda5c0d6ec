package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.math.Rectangle;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * <b>Screen Dimension</b>.
 *
 *
 */
public final class ScreenDimensionCommand extends Command {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public ScreenDimensionCommand(final VisualizationScreen screen) {
    super(screen);
    label = "Screen Dimension";
  }

  @Override protected final void run() {
    // The controller keeps the Rectangle objects themselves, so a later change to one rectangle
    // is seen by the POI layout.
    context.sceneController.fullBounds = windowBounds;
    context.sceneController.compactBounds = viewBounds;
    final PoiPlacementController controller = context.sceneController;
    controller.sideBounds = renderBounds;
    // The layout bounds follow the new rectangles for the current layout mode.
    controller.setBoundsForMode(controller.layoutMode);
  }

  @Override protected final void undo() {
    // Undo not supported
  }

  // *********************
  // Properties
  // *********************
  public Rectangle windowBounds;
  public Rectangle viewBounds;
  public Rectangle renderBounds;
}
