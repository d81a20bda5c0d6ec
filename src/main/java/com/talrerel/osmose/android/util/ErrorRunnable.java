/*
 * Pairs an ErrorHandler with one throwable so that logging can run later. Each run passes both to
 * ErrorHandler.logError.
 */
package com.talrerel.osmose.android.util;

final class ErrorRunnable implements Runnable {
	private final ErrorHandler target;
	private final Throwable error;

	private ErrorRunnable(final ErrorHandler target, final Throwable error) {
		this.target = target;
		this.error = error;
	}

	public static Runnable create(final ErrorHandler target, final Throwable error) {
		return new ErrorRunnable(target, error);
	}

	@Override
	public final void run() {
		ErrorHandler.logError(this.target, this.error);
	}
}
