package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene.StageController;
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
		StageController controller = this.context.inputSource.stageController;
		// With no router or no result yet, the command does nothing and raises no error.
		if(controller.inputRouter != null && controller.editorResult != null) {
			// A new CameraDirectionData wraps the result on every run.
			controller.inputRouter.deliver(new CameraDirectionData(controller.editorResult));
		}
	}

	@Override
	protected void undo() {
	}
}
