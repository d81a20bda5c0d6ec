package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Loads the editor with {@link #mask} and {@link #maskName}.
 */
public final class EditorLoadCommand extends Command {

	/**
	 * Mask image to use.
	 */
	public Pixmap mask;

	/**
	 * Name of this mask.
	 */
	public String maskName;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public EditorLoadCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdEditorLoad";
	}

	@Override
	protected void run() {
		// Unlike the line editor load, the mask is not checked for null. The preview is set before
		// the name is appended.
		this.context.textureStore.setPreviewTexture(this.mask);
		this.context.textureStore.appendCommand(this.maskName);
	}
	
	@Override
	public void undo() { }
}
