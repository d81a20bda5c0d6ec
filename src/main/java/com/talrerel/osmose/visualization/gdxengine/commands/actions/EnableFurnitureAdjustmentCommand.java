/*
 * Turns measuring on or off through the static VisualizationScreen.setMeasureEnabled, passing the
 * enabled field on run and its negation on undo.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Enables or disables the furniture adjustment.
 */
public final class EnableFurnitureAdjustmentCommand extends Command {

	public boolean enabled;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public EnableFurnitureAdjustmentCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdEnableFurnitureAdjustement";
	}

	@Override
	protected void run() {
		// The call is static, so it does not depend on the screen passed to the constructor.
		VisualizationScreen.setMeasureEnabled(this.enabled);
	}

	@Override
	protected void undo() {
		VisualizationScreen.setMeasureEnabled(!this.enabled);
	}
}
