/*
 * Defers setting a TextView's text. Each run passes the stored view and text to
 * ViewAnimations.setTextImmediately.
 */
package com.talrerel.osmose.android.util;

import android.widget.TextView;

final class TextSetActions implements Runnable {
	private final CharSequence text;
	private final TextView view;

	private TextSetActions(final CharSequence text, final TextView view) {
		this.text = text;
		this.view = view;
	}

	public static Runnable create(final CharSequence text, final TextView view) {
		return new TextSetActions(text, view);
	}

	@Override
	public final void run() {
		ViewAnimations.setTextImmediately(view, text);
	}
}
