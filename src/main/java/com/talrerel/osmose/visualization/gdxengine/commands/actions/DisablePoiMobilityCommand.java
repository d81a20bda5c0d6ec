/*
 * Writes the disabled field into the scene controller's accessoryEnabled flag on run, and writes
 * its negation on undo.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Toggle {@link #disabled} in the poi placement controller.
 */
public final class DisablePoiMobilityCommand extends Command {

	/**
	 * Desired state.
	 */
	public boolean disabled;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public DisablePoiMobilityCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdDisablePOIMobility";
	}

	@Override
	protected void run() {
		this.context.sceneController.accessoryEnabled = this.disabled;
	}

	@Override
	protected void undo() {
		// Undo takes the flag to be the opposite of disabled before run: with disabled true, undo
		// sets accessoryEnabled to false whatever it held before.
		this.context.sceneController.accessoryEnabled = !this.disabled;
	}
}
