/*
 * Checked-change listener bound to one view: each toggle forwards that view, the toggled button
 * and its new state to ScreenshotatorViews.onDetailedReportsChanged.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.view.View;
import android.widget.CompoundButton;

final class DetailedReportsCheckListener implements CompoundButton.OnCheckedChangeListener {
  /**
   * Fixed at creation, so each view needs its own instance, unlike the singleton click listeners.
   */
  private final View view;

  private DetailedReportsCheckListener(final View view) {
    this.view = view;
  }

  public static CompoundButton.OnCheckedChangeListener create(final View view) {
    return new DetailedReportsCheckListener(view);
  }

  @Override
  public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    ScreenshotatorFragment.ScreenshotatorViews.onDetailedReportsChanged(view, buttonView, isChecked);
  }
}
