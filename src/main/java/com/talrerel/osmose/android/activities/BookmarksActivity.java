package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.fragments.BookmarksFragment;
import com.talrerel.osmose.android.navigation2.NavigationItem;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.tracking.ScreenTracker;

import java.util.List;

public class BookmarksActivity extends CatalogActivityHost {
  public static Intent createIntent(final Activity from) {
    return new Intent(from, BookmarksActivity.class);
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (fragments().findByTag("bookmark_fragment_tag") == null) {
      super.addFragment(BookmarksFragment.newInstance(BaseFragment.OpeningMode.NORMAL), "bookmark_fragment_tag");
    }
  }

  @Override
  protected final List<ActivityScreen.ScreenDestination> getScreenDestinations() {
    final List<ActivityScreen.ScreenDestination> screens = super.getScreenDestinations();
    screens.add(ActivityScreen.ScreenDestination.BOOKMARKS_IN_ACTIVITY);
    return screens;
  }

  @Override public void onStart() {
    // Assigned before super.onStart() so the value is already in place when the superclass start
    // step runs.
    navigationItem = NavigationItem.forType(NavigationItem.NavigationItemType.BOOKMARKS);
    super.onStart();
  }

  @Override protected void onResume() {
    super.onResume();
    ScreenTracker.track(ScreenTracker.Screen.FAVORITE);
  }

  /**
   * Up navigation is handled as a back press, and returning true reports it as handled.
   */
  @Override public boolean onNavigateUp() {
    onBackPressed();
    return true;
  }
}
