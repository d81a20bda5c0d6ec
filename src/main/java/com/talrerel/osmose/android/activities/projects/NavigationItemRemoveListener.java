package com.talrerel.osmose.android.activities.projects;

import android.view.View;

import com.talrerel.osmose.android.navigation.ProjectSelection;

/**
 * Click listener forwarding remove clicks on an item to the navigation fragment.
 */
final class NavigationItemRemoveListener implements View.OnClickListener {
	/** Owning fragment. */
	private final ProjectsFragment fragment;
	/** Represented item. */
	private final ProjectSelection item;

	/** Constructor. */
	private NavigationItemRemoveListener(final ProjectsFragment fragment,
											 final ProjectSelection item) {
		this.fragment = fragment;
		this.item = item;
	}

	/**
	 * Each call returns a new listener bound to one fragment and one item, so each item view needs
	 * its own listener.
	 */
	public static View.OnClickListener create(
			final ProjectsFragment fragment,
			final ProjectSelection item) {
		return new NavigationItemRemoveListener(fragment, item);
	}

	@Override
	public void onClick(final View v) {
		// The clicked view is forwarded along with the item to be removed.
		ProjectsFragment.handleRemoveClick(fragment, item, v);
	}
}
