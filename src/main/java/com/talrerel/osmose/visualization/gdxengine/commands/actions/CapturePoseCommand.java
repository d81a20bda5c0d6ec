/*
 * Hands a fresh CameraDirectionData to every scene component in the screen's extra renderables,
 * but only while the screen is in the AR following state; in any other state run throws a
 * RuntimeException. The command is not undoable and undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.tracking.TrackingObservables.ArState;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.background.SceneComponent;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Captures the current pose and passes it to the scene components. Only works in AR following mode.
 */
public final class CapturePoseCommand extends Command {

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public CapturePoseCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdCapturePose";
		undoable = false;
	}

	@Override
	protected void run() {
		boolean success = false;
		final VisualizationScreen ts = this.context;
		// Any other tracking state skips the block with success still false and ends in the
		// exception below.
		if (ts.currentState == ArState.AR_FOLLOWING) {
			// One pose object is created per run and the same instance is passed to each component
			// in the loop.
			final CameraDirectionData pose = new CameraDirectionData();
			for (final SceneComponent b : ts.extraRenderables) {
				b.onCapturePose(pose);
			}
			success = true;
		}

		if (!success) {
			throw new RuntimeException("Not in AR Following mode");
		}
	}

	@Override
	protected void undo() {
	}
}
