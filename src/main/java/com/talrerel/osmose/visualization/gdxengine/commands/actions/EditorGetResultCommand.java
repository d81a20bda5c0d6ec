package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.overlay.SceneOverlay;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Delivers the result of the editor as {@link CameraDirectionData}.
 */
public final class EditorGetResultCommand extends Command {

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public EditorGetResultCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdUpEditorGetResult";
	}

	@Override
	protected void run() {
		SceneOverlay controller = this.context.inputSource;
		// With no publisher, the command does nothing and raises no error.
		if(controller.results != null) {
			// A new CameraDirectionData takes the camera pose of the up editor on every run.
			final CameraDirectionData result = new CameraDirectionData();
			this.context.cameraRig.onCapturePose(result);
			controller.editorResult = result;
			controller.results.publish(result);
		}
	}

	@Override
	protected void undo() {
	}
}
