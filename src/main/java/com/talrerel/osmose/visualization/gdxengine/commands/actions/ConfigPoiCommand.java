package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Toggle on/off a poi.
 */
public final class ConfigPoiCommand extends Command {

	/**
	 * Poi to enable.
	 */
	public long poiId;

	/**
	 * Indicate if the poi should be enabled.
	 */
	public boolean enabled;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public ConfigPoiCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdConfigPOI";
	}

	@Override
	protected void run() {
		// Undo is empty. Turning the POI back needs another command with enabled flipped.
		this.context.animateSelection(this.poiId, this.enabled);
	}

	@Override
	protected void undo() {
	}
}
