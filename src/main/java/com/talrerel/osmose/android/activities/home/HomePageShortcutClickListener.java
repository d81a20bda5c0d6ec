/*
 * Click handler bound to one home page shortcut: create pairs the fragment with the shortcut, and
 * each click passes that shortcut to the fragment's homeController.
 */
package com.talrerel.osmose.android.activities.home;

import android.view.View;

import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

/**
 * Listener triggering shortcut click.
 */
final class HomePageShortcutClickListener implements View.OnClickListener {

  public static View.OnClickListener create(HomePageFragment fragment, HomePageShortcut shortcut) {
    return new HomePageShortcutClickListener(fragment, shortcut);
  }

  private final HomePageFragment fragment;
  private final HomePageShortcut shortcut;

  /**
   * <p>
   * Can't be called. Use {@link HomePageShortcutClickListener#create(HomePageFragment, HomePageShortcut)} instead.
   * </p>
   */
  private HomePageShortcutClickListener(HomePageFragment fragment, HomePageShortcut shortcut) {
    this.fragment = fragment;
    this.shortcut = shortcut;
  }

  @Override
  public final void onClick(View v) {
    // homeController is read at click time rather than captured at creation, so the click needs
    // the fragment to be attached.
    fragment.homeController.onShortcut(shortcut);
  }
}
