package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.fragments.SettingsFragment;
import com.talrerel.osmose.android.navigation2.NavigationItem;
import com.talrerel.osmose.android.mvp.screens.AccountScreen;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.tracking.ScreenTracker;

import java.util.List;

public class SettingsActivity extends CatalogActivityHost {

  public static Intent createIntent(
      final Activity from,
      final Optional<AccountScreen.AccountSection> section) {
    final Intent intent = new Intent(from, SettingsActivity.class);
    // An absent section writes no extra, so onCreate reads null and turns it into
    // Optional.absent().
    if (section.isPresent()) {
      intent.putExtra("SettingsSectionMarker", section.get());
    }
    return intent;
  }

  public static void start(
      final Activity from,
      final Optional<AccountScreen.AccountSection> section) {
    final Intent intent = createIntent(from, section);
    from.startActivity(intent);
  }

  @Override
  protected final List<ActivityScreen.ScreenDestination> getScreenDestinations() {
    final List<ActivityScreen.ScreenDestination> screens = super.getScreenDestinations();
    screens.add(ActivityScreen.ScreenDestination.SETTINGS_IN_ACTIVITY);
    return screens;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (fragments().findByTag("SettingsFragmentTag") == null) {
      super.addFragment(SettingsFragment.newInstance(
          ActivityScreen.ScreenDestination.SETTINGS_IN_ACTIVITY,
          Optional.fromNullable((AccountScreen.AccountSection) getIntent().getSerializableExtra("SettingsSectionMarker"))),
          "SettingsFragmentTag");
    }
  }

  @Override public void onStart() {
    // Set before super.onStart() so it is in place when the superclass start step runs.
    navigationItem = NavigationItem.forType(NavigationItem.NavigationItemType.SETTINGS);
    super.onStart();
  }

  @Override protected void onResume() {
    super.onResume();
    ScreenTracker.track(ScreenTracker.Screen.SETTINGS);
  }
}
