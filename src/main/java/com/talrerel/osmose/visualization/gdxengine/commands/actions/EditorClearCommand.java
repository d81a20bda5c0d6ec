/*
 * Clears the texture store's view on run; undo calls the texture store's own undo instead of
 * keeping any state here.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Clears the editor.
 */
public final class EditorClearCommand extends Command {

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public EditorClearCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdEditorClear";
	}

	@Override
	protected void run() {
		this.context.textureStore.clearView();
	}

	@Override
	public void undo() {
		// Each call steps the texture store back through its own undo, whatever command made the
		// last change to it.
		this.context.textureStore.undo();
	}
}
