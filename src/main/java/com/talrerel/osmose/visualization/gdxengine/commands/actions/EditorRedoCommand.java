package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * In the mask editor, go redo a step in the mask.
 */
public final class EditorRedoCommand extends Command {

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public EditorRedoCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdEditorRedo";
	}

	@Override
	protected void run() {
		// Redo and undo act on the texture store's history, not on the command stack.
		this.context.textureStore.redo();
	}

	@Override
	public void undo() {
		// Undoing a redo is one step back in the texture store.
		this.context.textureStore.undo();
	}
}
