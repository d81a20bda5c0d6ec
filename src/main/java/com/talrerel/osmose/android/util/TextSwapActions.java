/*
 * Defers handing new text to a TextView. Each run passes the stored view and text to
 * ViewAnimations.setTextDeferred.
 */
package com.talrerel.osmose.android.util;

import android.widget.TextView;

final class TextSwapActions implements Runnable {
	private final TextView view;
	private final CharSequence text;

	private TextSwapActions(final TextView view, final CharSequence text) {
		this.view = view;
		this.text = text;
	}

	public static Runnable create(final TextView view, final CharSequence text) {
		return new TextSwapActions(view, text);
	}

	@Override
	public final void run() {
		ViewAnimations.setTextDeferred(view, text);
	}
}
