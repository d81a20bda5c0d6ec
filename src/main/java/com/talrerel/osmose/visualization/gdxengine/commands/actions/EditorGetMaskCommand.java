/*
 * Requests the editor mask by raising the texture store's creationPending flag; both run and undo
 * set it to true, so either call leaves a request pending.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Requests the mask of the editor.
 */
public final class EditorGetMaskCommand extends Command {
	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public EditorGetMaskCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdEditorGetMask";
	}

	@Override
	protected void run() {
		this.context.textureStore.creationPending = true;
	}

	@Override
	public void undo() {
		// Undo raises the same flag as run, so undoing repeats the request instead of withdrawing
		// it.
		this.context.textureStore.creationPending = true;
	}
}
