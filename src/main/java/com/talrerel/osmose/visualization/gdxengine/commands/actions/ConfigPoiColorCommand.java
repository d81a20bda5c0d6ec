package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.objects.Marker;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Changes the color of Point Of Interests.
 */
public final class ConfigPoiColorCommand extends Command {

	/**
	 * Color to use to display POI.
	 */
	public Color color;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public ConfigPoiColorCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdConfigPOIColor";
	}

	@Override
	protected void run() {
		// This field is static, so the color affects all markers. The reference is stored, not
		// copied, so later changes to this Color instance show through.
		Marker.black = this.color;
	}

	@Override
	protected void undo() {
	}
}
