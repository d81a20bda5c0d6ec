/*
 * Runs onEnter on the view delegate's active controller when executed; the command is marked not
 * undoable and its undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Backs up the current camera.
 */
public final class BackupCameraCommand extends Command {

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public BackupCameraCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdBackupCamera";
		undoable = false;
	}

	@Override
	protected void run() {
		// Whatever controller is active at run time receives onEnter; this command keeps no state
		// of its own.
		context.viewDelegate.activeController.onEnter();
	}

	@Override
	protected void undo() {
	}
}
