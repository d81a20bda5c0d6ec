package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.math.Rectangle;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.SceneController;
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
    // Controller and layout receive the same Rectangle objects, so a later change to one rectangle
    // is seen by both.
    context.sceneController.windowBounds = windowBounds;
    context.sceneModel.layout.windowBounds = windowBounds;
    context.sceneController.viewBounds = viewBounds;
    context.sceneModel.layout.viewBounds = viewBounds;
    final SceneController controller = context.sceneController;
    // Must be assigned before the viewport below reads controller.renderBounds.
    controller.renderBounds = renderBounds;
    // A CUSTOM viewport keeps its own size. Every other mode follows the new render bounds.
    if (controller.viewportMode != SceneController.ViewportMode.CUSTOM) {
      controller.viewport.set(controller.renderBounds);
      controller.updateViewport();
    }
    context.sceneModel.layout.renderBounds = renderBounds;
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
