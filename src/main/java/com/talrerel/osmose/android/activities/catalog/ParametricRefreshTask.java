package com.talrerel.osmose.android.activities.catalog;

import com.talrerel.osmose.android.activities.catalog.parametric.ParametricDimensionsFragment;

/**
 * Runnable that holds the fragment and, when run, fills its dimension inputs again
 * (restoreValues).
 */
final class ParametricRefreshTask implements Runnable {

  private final ParametricDimensionsFragment fragment;

  private ParametricRefreshTask(final ParametricDimensionsFragment fragment) {
    this.fragment = fragment;
  }

  public static Runnable create(final ParametricDimensionsFragment fragment) {
    return new ParametricRefreshTask(fragment);
  }

  @Override
  public final void run() {
    this.fragment.restoreValues();
  }
}
