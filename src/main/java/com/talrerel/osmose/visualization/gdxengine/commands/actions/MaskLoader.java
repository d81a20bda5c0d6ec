package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/** Hands a mask pixmap to the screen; fails when the screen does not accept it. */
public final class MaskLoader extends Command {

	public Pixmap mask;

	public MaskLoader(VisualizationScreen owner) {
		super(owner);
		label = "CmdLoadMask";
	}

	@Override
	protected final void run () {
		// When the screen rejects the mask, the command throws. undo does nothing because no state
		// is kept to revert.
		if (false == context.applySnapshot(mask)) {
			throw new RuntimeException("Not in Freeze mode");
		}
	}

	@Override
	protected final void undo () {}

}
