/*
 * Writes the requested quality onto the SceneRenderer singleton and re-levels every renderable
 * that has a model instance: 1 maps to SCENE_LOW, 2 to SCENE_MEDIUM and 3 to SCENE_HIGH.
 * Renderables whose render level is GRADIENT_SHADER keep it. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.collision.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.objects.Renderable2;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer.SceneLevel;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/*
* 1 Bas
* 2 Moyen
* 3 Haut
*/

/**
 * Sets whether the scene is display in low, medium, high quality.
 */
public final class SetSceneQualityCommand extends Command {

	/**
	 * Target quality.
	 */
	public int quality;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public SetSceneQualityCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
	}

	@Override
	protected void run() {
		final SceneRenderer sceneRenderer = SceneRenderer.getInstance();

		sceneRenderer.quality = quality;
		for (final Renderable2 renderable : sceneRenderer.renderables) {
			// Each model instance's userData must be a RenderSettings, since it is cast without a
			// check; renderables without a model instance are skipped.
			if (renderable.getModelInstance() != null && ((RenderSettings) renderable.getModelInstance().userData)
					.renderLevel != SceneLevel.GRADIENT_SHADER) {
				switch (sceneRenderer.quality) {
				case 1:
					((RenderSettings) renderable.getModelInstance().userData).renderLevel = SceneLevel.SCENE_LOW;
					break;
				case 2:
					((RenderSettings) renderable.getModelInstance().userData).renderLevel = SceneLevel.SCENE_MEDIUM;
					break;
				case 3:
					((RenderSettings) renderable.getModelInstance().userData).renderLevel = SceneLevel.SCENE_HIGH;
					break;
				// Any other quality, for example 0 or 4, is still stored on the renderer but
				// changes no render level.
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void undo() {
	}
}
