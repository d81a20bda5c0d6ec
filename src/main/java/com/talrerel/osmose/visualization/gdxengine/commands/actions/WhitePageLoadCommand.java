package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Loads the white page with {@link #whitePixmap} and {@link #whitePageName}.
 */
public final class WhitePageLoadCommand extends Command {

	/**
	 * Image to load.
	 */
	public Pixmap whitePixmap;

	/**
	 * Name of this page.
	 */
	public String whitePageName;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public WhitePageLoadCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdWhitePageLoad";
	}

	@Override
	protected void run() {
		// A null pixmap keeps the current preview texture. The name below is appended either way,
		// even when it is null.
		if (this.whitePixmap != null) {
			this.context.shaderCache.setPreviewTexture(this.whitePixmap);
		}
		this.context.shaderCache.appendCommand(this.whitePageName);
	}

	@Override
	public void undo() {
	}
}
