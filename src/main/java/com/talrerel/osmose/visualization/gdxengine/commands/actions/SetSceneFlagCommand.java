package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Toggles the ray flag of the poi placement controller.
 */
public final class SetSceneFlagCommand extends Command {

	/**
	 * Status to apply.
	 */
	public boolean flag;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public SetSceneFlagCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
	}

	@Override
	protected void run() {
		// rayEnabled is set directly. No earlier value is kept, so undo cannot restore it.
		this.context.sceneController.rayEnabled = this.flag;
	}

	@Override
	protected void undo() {
	}
}
