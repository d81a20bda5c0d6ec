package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrerel.osmose.android.activities.projects.ProjectsFragment;
import com.talrerel.osmose.android.navigation2.NavigationItem;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.tracking.ScreenTracker;

import java.util.List;

public class ProjectsActivity extends CatalogActivityHost {

  public static Intent createIntent(final Activity from) {
    return new Intent(from, ProjectsActivity.class);
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (fragments().findByTag("projects_fragment_tag") == null) {
      // The fragment gets the same destination that getScreenDestinations registers, so both refer
      // to one screen.
      super.addFragment(
          ProjectsFragment.newInstance(ActivityScreen.ScreenDestination.PROJECTS_IN_ACTIVITY), "projects_fragment_tag");
    }
  }

  @Override
  protected final List<ActivityScreen.ScreenDestination> getScreenDestinations() {
    final List<ActivityScreen.ScreenDestination> screens = super.getScreenDestinations();
    screens.add(ActivityScreen.ScreenDestination.PROJECTS_IN_ACTIVITY);
    return screens;
  }

  @Override public void onStart() {
    // Set before super.onStart() so it is already in place when the superclass start step runs.
    navigationItem = NavigationItem.forType(NavigationItem.NavigationItemType.PROJECTS);
    super.onStart();
  }

  @Override protected void onResume() {
    super.onResume();
    ScreenTracker.track(ScreenTracker.Screen.PROJECTS);
  }
}
