/*
 * Stores sceneId as the static default mode on VisualizationScreen and, when a view delegate with
 * a tween exists, also passes it to the orbit camera's static sensitivity setter.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.camera.OrbitCameraController;

/**
 * Sets the current scene mode.
 */
public final class SetSceneCommand extends Command {

	/**
	 * The scene mode index to activate.
	 */
	public int sceneId;

	/**
	 * Construct base command.
	 *
	 * @param visualizationScreen .
	 */
	public SetSceneCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
	}

	@Override
	protected void run() {
		final VisualizationScreen vs = this.context;
		VisualizationScreen.defaultMode = sceneId;
		// Without a delegate or tween, only the default mode changes and the sensitivity keeps its
		// earlier value.
		if (vs.viewDelegate != null && vs.viewDelegate.tween != null) {
			OrbitCameraController.setSensitivity(sceneId);
		}
	}

	@Override
	protected void undo() {
	}
}
