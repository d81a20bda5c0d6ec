/*
 * Hosts the about screen. On creation it adds the about fragment under its tag if none is found
 * and marks the MAIN tab. It clears the navigation item before start and reports the ABOUT screen
 * on each resume.
 */
package com.talrerel.osmose.android.activities;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.fragments.AboutFragment;
import com.talrerel.osmose.android.tracking.ScreenTracker;

public class AboutActivity extends CatalogActivityHost {
  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (fragments().findByTag("about_fragment_tag") == null) {
      super.addFragment(AboutFragment.newInstance(), "about_fragment_tag");
    }
    setActiveTab(ActivityTab.MAIN);
  }

  @Override public void onStart() {
    navigationItem = null;
    super.onStart();
  }

  @Override protected void onResume() {
    super.onResume();
    ScreenTracker.track(ScreenTracker.Screen.ABOUT);
  }
}
