package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Sets the scene scale to some {@link #scale}.
 */
public final class SetSceneScaleCommand extends Command {

	/**
	 * Scale to apply.
	 */
	public float scale;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public SetSceneScaleCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
	}

	@Override
	protected void run() {
		// Only the scale is stored. With an empty undo, the earlier value is not kept.
		this.context.cameraController.zoomMargin = this.scale;
	}

	@Override
	protected void undo() {
	}
}
