/*
 * Click handler that fades out the about fragment's license-file container; it reads the
 * fragment's fileContainer field at click time, so onCreateView must already have set that field.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

import com.talrerel.osmose.android.util.ViewAnimations;

final class AboutCloseClickListener implements View.OnClickListener {

  private final AboutFragment fragment;

  private AboutCloseClickListener(final AboutFragment fragment) {
    this.fragment = fragment;
  }

  public static View.OnClickListener of(final AboutFragment fragment) {
    return new AboutCloseClickListener(fragment);
  }

  @Override
  public final void onClick(final View closeView) {
    ViewAnimations.AnimationBuilder.of(fragment.fileContainer, ViewAnimations.AnimationType.FADE_OUT).start();
  }
}
