package com.talrerel.core.outline.geometry;

/**
 * Mirror axes of an outline.
 */
public final class Symmetry {

	private Symmetry() {}

	public static final class Axis {
		/** mirror across the x axis (y negated) */
		public static final int X = 0;
		/** mirror across the y axis (x negated) */
		public static final int Y = 1;

		private Axis() {}
	}
}
