package com.talrerel.osmose.android.activities.home;

import android.view.View;

import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

/**
 * Listener for clicks on the home page photo.
 */
final class HomePageShortcutsAllClickListener implements View.OnClickListener {

  /**
   * Factory. The listener keeps the fragment and reads its controller only when clicked.
   */
  public static View.OnClickListener create(HomePageFragment fragment) {
    return new HomePageShortcutsAllClickListener(fragment);
  }

  private final HomePageFragment fragment;
  /**
   * <p>
   * Can't be called. Use {@link HomePageShortcutsAllClickListener#create(HomePageFragment)} instead.
   * </p>
   */
  private HomePageShortcutsAllClickListener(HomePageFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View v) {
    // A null shortcut marks a tap on the background photo rather than on one shortcut. The
    // controller is read at click time and is null after onDetach.
    fragment.homeController.onShortcut((HomePageShortcut) null);
  }
}
