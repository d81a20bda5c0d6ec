/*
 * Defers a text change on a TextView. Each run passes the stored text, duration, animate flag and
 * end action to ViewAnimations.setTextAnimated.
 */
package com.talrerel.osmose.android.util;

import android.widget.TextView;

final class TextChangeActions implements Runnable {
	private final TextView view;
	private final CharSequence text;
	private final long duration;
	private final boolean animate;
	private final Runnable endAction;

	private TextChangeActions(final TextView view, final CharSequence text, final long duration,
			final boolean animate, final Runnable endAction) {
		this.view = view;
		this.text = text;
		this.duration = duration;
		this.animate = animate;
		this.endAction = endAction;
	}

	public static Runnable create(final TextView view, final CharSequence text, final long duration,
			final boolean animate, final Runnable endAction) {
		return new TextChangeActions(view, text, duration, animate, endAction);
	}

	@Override
	public final void run() {
		// The stored animate flag is passed through, so one class covers both animated and plain
		// changes.
		ViewAnimations.setTextAnimated(view, text, duration, animate, endAction);
	}
}
