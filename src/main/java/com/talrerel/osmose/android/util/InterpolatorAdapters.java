/*
 * Lets a TimeInterpolator be used where an Interpolator is required. Each getInterpolation call
 * returns the wrapped interpolator's value for the same input.
 */
package com.talrerel.osmose.android.util;

import android.animation.TimeInterpolator;
import android.view.animation.Interpolator;

final class InterpolatorAdapters implements Interpolator {
	private final TimeInterpolator timeInterpolator;

	private InterpolatorAdapters(final TimeInterpolator timeInterpolator) {
		this.timeInterpolator = timeInterpolator;
	}

	public static Interpolator adapt(final TimeInterpolator timeInterpolator) {
		return new InterpolatorAdapters(timeInterpolator);
	}

	@Override
	public final float getInterpolation(final float input) {
		return timeInterpolator.getInterpolation(input);
	}
}
