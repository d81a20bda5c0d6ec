/*
 * Saves zoom on the screen as savedZoom and, when a view delegate with a tween exists, also passes
 * it to the tween's setAutoFocusDelay.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Applies some zoom.
 */
public final class SetZoomCommand extends Command {

	/**
	 * Zoom amount to apply.
	 */
	public float zoom;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public SetZoomCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
	}

	@Override
	protected void run() {
		final VisualizationScreen vs = this.context;
		// The value is saved before the check, so it is kept even when there is no tween to
		// receive it.
		vs.savedZoom = this.zoom;
		if (vs.viewDelegate != null && vs.viewDelegate.tween != null) {
			vs.viewDelegate.tween.setAutoFocusDelay(this.zoom);
		}
	}

	@Override
	protected void undo() {
	}
}
