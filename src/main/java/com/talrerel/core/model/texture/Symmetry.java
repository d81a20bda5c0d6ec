package com.talrerel.core.model.texture;

import com.badlogic.gdx.graphics.Texture;

/**
 * The ambient-occlusion texture shared by the two mirrored sides of an extruded profile.
 */
public final class Symmetry {

	/** Side of the profile an extrusion builds: its shadow plane goes on that side. */
	public static final class Side {
		public static final int PRIMARY = 1;
		public static final int SECONDARY = 2;

		private Side() {}
	}

	public final Texture texture;

	public Symmetry(final Texture texture) {
		this.texture = texture;
	}
}
