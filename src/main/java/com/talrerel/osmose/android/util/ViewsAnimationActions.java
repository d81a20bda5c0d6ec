/*
 * Defers showing a group of views. Each run passes the stored mode, duration, end action and views
 * to ViewAnimations.showViews.
 */
package com.talrerel.osmose.android.util;

import android.view.View;

final class ViewsAnimationActions implements Runnable {
	private final ViewAnimations.AnimationMode mode;
	private final long duration;
	private final Runnable endAction;
	private final View[] views;

	private ViewsAnimationActions(final ViewAnimations.AnimationMode mode, final long duration,
			final Runnable endAction, final View[] views) {
		this.mode = mode;
		this.duration = duration;
		this.endAction = endAction;
		this.views = views;
	}

	public static Runnable create(final ViewAnimations.AnimationMode mode, final long duration,
			final Runnable endAction, final View[] views) {
		return new ViewsAnimationActions(mode, duration, endAction, views);
	}

	@Override
	public final void run() {
		// The third argument is always null here; only the end action is supplied.
		ViewAnimations.showViews(mode, duration, null, endAction, views);
	}
}
