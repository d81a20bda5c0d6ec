package com.talrerel.osmose.visualization.gdxengine.toolbar2;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionOverlay.BooleanUtils;

public final class UndoRedoWidget
	extends
		SceneWidget
{

	private final Texture undoTexture;
	private final Texture redoTexture;
	public int state;


	public UndoRedoWidget(final Texture undoTexture, final Texture redoTexture) {
		super();
		this.undoTexture = undoTexture;
		this.redoTexture = redoTexture;
		// Starts in the undo state; update3 toggles between undo and redo.
		this.state = BooleanUtils.UNDO;
	}


	public final void setHoverPosition(final Vector2 controllerPosition) {
		// Picks the icon for the current state. Any other state value keeps the previous texture.
		if (this.state == BooleanUtils.REDO) {
			this.controller.setTexture(this.redoTexture);
		} else if (this.state == BooleanUtils.UNDO) {
			this.controller.setTexture(this.undoTexture);
		}

		this.controller.position.set(controllerPosition);
		this.controller.update();
	}


	@Override
	public final void update3() {
		this.state = BooleanUtils.flip(this.state);
	}

}
