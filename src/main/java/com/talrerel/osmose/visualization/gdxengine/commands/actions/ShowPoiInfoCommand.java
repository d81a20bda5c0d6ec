package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Shows or hides the info for the given POI.
 */
public final class ShowPoiInfoCommand extends Command {

	/**
	 * Toggle info for this POI.
	 */
	public long poiId;

	/**
	 * Desired state for global info toggle.
	 */
	public boolean enabled;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public ShowPoiInfoCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdInfoPOI";
	}

	@Override
	protected void run() {
		// The selection applies to one POI, while the overlay visibility is global. The single
		// enabled flag drives both.
		this.context.applySelection(this.poiId, this.enabled);
		this.context.cameraController.setOverlayVisible(this.enabled);
	}

	@Override
	protected void undo() {
	}
}
