/*
 * Records sceneIndex as the screen's saved camera mode, and pushes it to the view delegate's tween
 * animator state only while the render mode manager is in viewer mode.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Sets the index of the scene.
 */
public final class SetSceneIndexCommand extends Command {
	/**
	 * Index to apply.
	 */
	public int sceneIndex;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public SetSceneIndexCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
	}

	@Override
	protected void run() {
		final VisualizationScreen visualizationScreen = this.context;
		final int sceneIndex = this.sceneIndex;
		visualizationScreen.savedCameraMode = sceneIndex;
		// In any other render mode only the saved value changes; in viewer mode the view delegate
		// and its tween must both be present, since they are dereferenced directly.
		if (visualizationScreen.renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
			visualizationScreen.viewDelegate.tween.animator.state = sceneIndex;
		}
	}

	@Override
	protected void undo() {
	}
}
