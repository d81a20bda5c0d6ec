package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.home.HomeFragment;
import com.talrerel.osmose.android.navigation2.NavigationItem;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.HomeView;
import com.talrerel.osmose.android.tracking.ScreenTracker;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.BugReportManager;
import com.talrerel.osmose.android.util.video.VideoFragment;

import java.util.List;

public class HomeActivity
    extends CatalogActivityHost implements VideoFragment.VideoPlayerListener {

  public static Intent createIntent(final Activity from) {
    return new Intent(from, HomeActivity.class);
  }

  public static void startClearingTop(final Activity from, final boolean forgetAllAboutUsSir) {
    if(forgetAllAboutUsSir) {
      // Runs before the intent is built and the activity is started.
      AppPreferences.enableAllHelp();
    }
    final Intent intent = createIntent(from);
    // setFlags replaces all flags, so it must come before applyFlags; in the other order it would
    // wipe any task flags that applyFlags adds.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    LinkActivity.applyFlags(from, intent);
    from.startActivity(intent);
  }

  @Override
  protected final List<ActivityScreen.ScreenDestination> getScreenDestinations() {
    final List<ActivityScreen.ScreenDestination> screens = super.getScreenDestinations();
    screens.add(ActivityScreen.ScreenDestination.HOME);
    screens.add(ActivityScreen.ScreenDestination.CATALOG_IN_HOME_PRIMARY);
    screens.add(ActivityScreen.ScreenDestination.CATALOG_IN_HOME_SECONDARY);
    return screens;
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (fragments().findByTag("HomeFragmentTag") == null) {
      super.addFragment(new HomeFragment(), "HomeFragmentTag");
    }
    setMenu(R.menu.help);
  }

  @Override protected void onStart() {
    navigationItem = NavigationItem.forType(NavigationItem.NavigationItemType.HOME);
    super.onStart();
  }

  @Override protected void onResume() {
    super.onResume();
    ScreenTracker.track(ScreenTracker.Screen.HOME);
    BugReportManager.checkDownloads(downloads, this, this);
  }

  @Override
  protected final void onLoaded() {
    // The superclass step runs first; then the HOME screen, which must be a HomeView, is told that
    // loading finished.
    super.onLoaded();
    final HomeView home = (HomeView) this.getScreen(ActivityScreen.ScreenDestination.HOME);
    home.onLoaded();
  }

  @Override
  public final boolean onMenuItemClicked(final MenuItem item) {
    boolean handled;
    switch (item.getItemId()){
      case R.id.menu_open_help:
        showHelp("HOME_SCREEN_CATALOG_ID");
        handled = true;
        break;
      default:
        handled = super.onMenuItemClicked(item);
    }
    return handled;
  }

  /**
   * Video player dismiss requests are passed on to the HOME screen.
   */
  @Override public final void dismiss() {
    ((HomeView) getScreen(ActivityScreen.ScreenDestination.HOME)).dismiss();
  }
}
