/*
 * Shows or hides the camera controller's overlay from the visible field, and undo applies the
 * opposite visibility.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Toggle visibility of a scene scale.
 */
public final class DisplaySceneScaleCommand extends Command {

	/**
	 * Status to use.
	 */
	public boolean visible;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public DisplaySceneScaleCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdDisplaySceneScale";
	}

	@Override
	protected void run() {
		this.context.cameraController.setOverlayVisible(this.visible);
	}

	@Override
	protected void undo() {
		// Undo keeps no snapshot: if visible was true, undo hides the overlay even if it was
		// already shown before run.
		this.context.cameraController.setOverlayVisible(!this.visible);
	}
}
