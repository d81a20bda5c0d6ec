package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene.line.LineEditorMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Loads the line editor with {@link #mask} and {@link #maskName}.
 */
public final class LineEditorLoadCommand extends Command {

	/**
	 * Texture containing lines.
	 */
	public Pixmap mask;

	/**
	 * Name of the texture.
	 */
	public String maskName;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public LineEditorLoadCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdLineEditorLoad";
	}

	@Override
	protected void run() {
		// A null mask skips both the preview and the name. The white page load still appends its
		// name.
		if (this.mask != null) {
			final LineEditorMode manager = this.context.materialLibrary;
			manager.setPreviewTexture(this.mask);
			// The preview is set before the name is appended, in the same order as the other
			// editor loads.
			manager.appendCommand(this.maskName);
		}
	}

	@Override
	public void undo() {
	}
}
