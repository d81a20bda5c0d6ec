/*
 * Run it only after freezeTarget is set. In any render mode other than the three it accepts, it
 * throws before touching any renderable. Undo does nothing, so a run is never reverted.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.background.SceneComponent;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;

/** Passes a camera direction to the extra renderables; only allowed in the freeze, white page viewer and Y-up edition modes. */
public final class FreezeModeCheck extends Command {

	/**
	 * Each extra renderable receives this same object, which may be null if it was never set.
	 */
	public CameraDirectionData freezeTarget;

	public FreezeModeCheck (VisualizationScreen owner) {
		super(owner);
	}

	@Override
	protected final void run () {
		// The mode check comes first, so a failed run leaves every renderable as it was.
		if (context.renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_FREEZE
			|| context.renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER
			|| context.renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_Y_UP_EDITION) {
			for (SceneComponent extraRenderable : context.extraRenderables)
				extraRenderable.applyCameraDirection(freezeTarget);
		} else
			throw new RuntimeException("Not in Freeze mode");
	}

	@Override
	protected final void undo () {}

}
