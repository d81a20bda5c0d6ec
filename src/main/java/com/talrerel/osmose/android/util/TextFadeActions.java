/*
 * Defers an animated text change on a TextView. Each run calls ViewAnimations.setTextAnimated with
 * the stored values.
 */
package com.talrerel.osmose.android.util;

import android.widget.TextView;

final class TextFadeActions implements Runnable {
	private final TextView view;
	private final CharSequence text;
	private final long duration;
	private final Runnable endAction;

	private TextFadeActions(final TextView view, final CharSequence text, final long duration,
			final Runnable endAction) {
		this.view = view;
		this.text = text;
		this.duration = duration;
		this.endAction = endAction;
	}

	public static Runnable create(final TextView view, final CharSequence text, final long duration,
			final Runnable endAction) {
		return new TextFadeActions(view, text, duration, endAction);
	}

	@Override
	public final void run() {
		// The animate argument is fixed to true, so this path always animates.
		ViewAnimations.setTextAnimated(view, text, duration, true, endAction);
	}
}
