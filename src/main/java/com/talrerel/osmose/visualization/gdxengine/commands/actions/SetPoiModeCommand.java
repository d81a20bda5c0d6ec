/*
 * Stores the chosen menu mode on the screen's POI placement controller and, only for the add POI
 * and accessory mode, builds a new scene controller with a selection toolbar around it. The new
 * controller takes the scene's model updates, the camera controller and the placement controller,
 * and is then wired to the scene's POI state events and ready flag. The toolbar replaces any
 * earlier overlay layer on the toolbar screen and is added to its stage. No label is set and undo
 * does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController.PoiMenuMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.SceneController;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.ToolbarScreen;

/**
 * Applies the current mode
 */
public final class SetPoiModeCommand extends Command {

	/**
	 * Mode to apply.
	 */
	public PoiMenuMode mode;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public SetPoiModeCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
	}

	@Override
	protected void run() {
		final PoiPlacementController controller = this.context.sceneController;

		controller.menuMode = mode;

		if (controller.menuMode == PoiMenuMode.ADD_POI_AND_ACCESSORY_MENU) {
			final SceneController toChange = controller.accessoryMenu = new SceneController(
					controller.scene.modelUpdates, controller.context.cameraController, controller);

			toChange.stateEvents = controller.scene.updater.pois;
			toChange.readyEvents = controller.scene.helper.readyFlag;
			final ToolbarScreen toolbarScreen = controller.poiListener;
			final SelectionToolbar toolbar = new SelectionToolbar(toolbarScreen.skin, toChange, toolbarScreen.viewBounds);
			if (toolbarScreen.overlayLayer != null) {
				// Removing the old overlay first keeps a single selection toolbar on the stage
				// when this mode is applied repeatedly.
				toolbarScreen.overlayLayer.remove();
			}
			toolbarScreen.overlayLayer = toolbar;
			toChange.renderer = toolbar;
			toolbar.setTransform(true);
			toolbarScreen.stage.addActor(toolbar);
		}
	}

	@Override
	protected void undo() {
	}
}
