/*
 * Captures every argument of a size animation so the animation can be started later as a Runnable.
 * Each run passes the stored values unchanged, in the same order, to
 * ViewAnimations.startSizeAnimation, so running it twice starts the animation twice with identical
 * values.
 */
package com.talrerel.osmose.android.util;

import android.animation.TimeInterpolator;
import android.view.View;

final class SizeAnimationActions implements Runnable {
	/**
	 * The meaning of mode and flags is set by startSizeAnimation; they are only carried here.
	 */
	private final int mode;
	private final View view;
	private final int fromWidth;
	private final int fromHeight;
	private final int toWidth;
	private final int toHeight;
	private final Runnable endAction;
	private final int flags;
	/**
	 * Only the array reference is stored, so changes the caller makes to its elements before run
	 * are seen.
	 */
	private final View[] views;
	private final long duration;
	private final TimeInterpolator interpolator;

	private SizeAnimationActions(final int mode, final View view, final int fromWidth, final int fromHeight,
			final int toWidth, final int toHeight, final Runnable endAction, final int flags, final View[] views,
			final long duration, final TimeInterpolator interpolator) {
		this.mode = mode;
		this.view = view;
		this.fromWidth = fromWidth;
		this.fromHeight = fromHeight;
		this.toWidth = toWidth;
		this.toHeight = toHeight;
		this.endAction = endAction;
		this.flags = flags;
		this.views = views;
		this.duration = duration;
		this.interpolator = interpolator;
	}

	public static Runnable create(final int mode, final View view, final int fromWidth, final int fromHeight,
			final int toWidth, final int toHeight, final Runnable endAction, final int flags, final View[] views,
			final long duration, final TimeInterpolator interpolator) {
		return new SizeAnimationActions(mode, view, fromWidth, fromHeight, toWidth, toHeight, endAction, flags, views,
				duration, interpolator);
	}

	@Override
	public final void run() {
		ViewAnimations.startSizeAnimation(mode, view, fromWidth, fromHeight, toWidth, toHeight, endAction, flags, views,
				duration, interpolator);
	}
}
