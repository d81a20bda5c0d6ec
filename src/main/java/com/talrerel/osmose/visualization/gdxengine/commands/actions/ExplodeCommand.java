package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Explosion command. Running it has no effect.
 */
public final class ExplodeCommand extends Command {

	/**
	 * Strength of the explosion.
	 */
	private float explosionStrength;

	/**
	 * Creates an explosion command.
	 * 
	 * @param visualizationScreen .
	 */
	public ExplodeCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		explosionStrength = 3f;

		label = "CmdExplode";
	}

	@Override
	public void run() {
	}

	@Override
	public void undo() {
	}

	@Override
	public String toString() {
		// The output is the base text followed by " []", since no fields are appended.
		final StringBuilder buffer = new StringBuilder(100);
		buffer.append(super.toString());
		buffer.append(" [");
		buffer.append(']');
		return buffer.toString();
	}
}
