package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * In the mask editor, go back a step in the mask.
 */
public final class EditorUndoCommand extends Command {

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public EditorUndoCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdEditorUndo";
	}

	@Override
	protected void run() {
		this.context.textureStore.undo();
	}

	@Override
	public void undo() {
		// Undoing an undo is one step forward in the texture store.
		this.context.textureStore.redo();
	}
}
