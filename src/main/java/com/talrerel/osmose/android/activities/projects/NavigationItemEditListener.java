package com.talrerel.osmose.android.activities.projects;

import android.view.View;

/**
 * Click listener forwarding edit clicks to the navigation fragment.
 */
final class NavigationItemEditListener implements View.OnClickListener {
	/** Owning fragment. */
	private final ProjectsFragment fragment;

	/** Constructor. */
	private NavigationItemEditListener(final ProjectsFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * The constructor is private, so this factory is the only way to build one. Each call returns
	 * a new listener bound to the fragment.
	 */
	public static View.OnClickListener create(final ProjectsFragment fragment) {
		return new NavigationItemEditListener(fragment);
	}

	@Override
	public void onClick(final View v) {
		ProjectsFragment.handleEditClick(fragment, v);
	}
}
