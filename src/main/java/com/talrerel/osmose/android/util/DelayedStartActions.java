/*
 * Defers running a builder's animation: each run calls runAnimation on the AnimationBuilder
 * captured at creation.
 */
package com.talrerel.osmose.android.util;

final class DelayedStartActions implements Runnable {
	private final ViewAnimations.AnimationBuilder builder;

	private DelayedStartActions(final ViewAnimations.AnimationBuilder builder) {
		this.builder = builder;
	}

	public static Runnable create(final ViewAnimations.AnimationBuilder builder) {
		return new DelayedStartActions(builder);
	}

	@Override
	public final void run() {
		builder.runAnimation();
	}
}
