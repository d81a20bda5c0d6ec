/*
 * Defers a builder's delayed start: each run calls startDelayed on the one AnimationBuilder
 * captured at creation.
 */
package com.talrerel.osmose.android.util;

final class AnimationStartActions implements Runnable {
	private final ViewAnimations.AnimationBuilder builder;

	private AnimationStartActions(final ViewAnimations.AnimationBuilder builder) {
		this.builder = builder;
	}

	public static Runnable create(final ViewAnimations.AnimationBuilder builder) {
		return new AnimationStartActions(builder);
	}

	@Override
	public final void run() {
		builder.startDelayed();
	}
}
