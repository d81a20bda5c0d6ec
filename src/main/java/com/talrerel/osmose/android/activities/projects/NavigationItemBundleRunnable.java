package com.talrerel.osmose.android.activities.projects;

import android.os.Bundle;

/**
 * Runnable passing a state bundle to the navigation fragment.
 */
final class NavigationItemBundleRunnable implements Runnable {
	/** Owning fragment. */
	private final ProjectsFragment fragment;
	/** state info. */
	private final Bundle bundle;

	/** Constructor. */
	private NavigationItemBundleRunnable(final ProjectsFragment fragment, final Bundle bundle) {
		this.fragment = fragment;
		this.bundle = bundle;
	}

	/**
	 * Each call returns a new runnable that holds the bundle reference until it runs.
	 */
	public static Runnable create(final ProjectsFragment fragment, final Bundle bundle) {
		return new NavigationItemBundleRunnable(fragment, bundle);
	}

	@Override
	public void run() {
		// Hands the bundle captured at creation to the fragment as it is.
		ProjectsFragment.handleBundle(fragment, bundle);
	}
}
