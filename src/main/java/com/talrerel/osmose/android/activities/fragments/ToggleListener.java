package com.talrerel.osmose.android.activities.fragments;

import android.view.View;
import android.widget.CompoundButton;

/**
 * One instance per view. It passes the bound view, not the button, along with the button and its
 * new checked state.
 */
final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
  private final View view;

  private ToggleListener(final View view) {
    this.view = view;
  }

  public static CompoundButton.OnCheckedChangeListener of(final View view) {
    return new ToggleListener(view);
  }

  @Override
  public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    ScreenshotatorFragment.ScreenshotatorViews.onToggle(view, buttonView, isChecked);
  }
}
