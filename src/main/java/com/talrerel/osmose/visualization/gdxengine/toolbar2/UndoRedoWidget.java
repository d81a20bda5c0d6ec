/*
 * A `SceneWidget` whose controller sprite shows the undo or redo texture according to `state`,
 * which holds `LabelMode` values. `setHoverPosition` applies the texture for the current state,
 * moves the sprite and updates it. `activate` only changes `state`, so the new texture appears at
 * the next `setHoverPosition`.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar2;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionOverlay.LabelMode;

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
		// Starts in the undo state; activate toggles between undo and redo.
		this.state = LabelMode.PLAIN;
	}


	public final void setHoverPosition(final Vector2 controllerPosition) {
		// A state other than `FLIPPED` or `PLAIN` leaves the current texture unchanged and still
		// moves the sprite.
		if (this.state == LabelMode.FLIPPED) {
			this.controller.setTexture(this.redoTexture);
		} else if (this.state == LabelMode.PLAIN) {
			this.controller.setTexture(this.undoTexture);
		}

		this.controller.position.set(controllerPosition);
		this.controller.update();
	}


	@Override
	public final void activate() {
		this.state = LabelMode.fromOrdinal(this.state);
	}

}
