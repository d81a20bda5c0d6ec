/*
 * Clears the line editor held in the screen's materialLibrary field; undo does nothing, so a clear
 * cannot be reversed through this command.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene.line.LineEditorMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Clears the line editor.
 */
public final class LineEditorClearCommand extends Command {

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public LineEditorClearCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdLineEditorClear";
	}

	@Override
	protected void run() {
		// The editor is read at run time, so it is whichever line editor the screen holds when the
		// command executes.
		final LineEditorMode editor = this.context.materialLibrary;
		editor.clearView();
	}

	@Override
	public void undo() {
	}
}
