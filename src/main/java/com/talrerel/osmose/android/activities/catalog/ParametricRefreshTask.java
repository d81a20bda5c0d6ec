package com.talrerel.osmose.android.activities.catalog;

/**
 * Runnable that holds the fragment and, when run, calls ParametricCatalogFragment.access$1800 on
 * it.
 */
final class ParametricRefreshTask implements Runnable {

  private final ParametricCatalogFragment fragment;

  private ParametricRefreshTask(final ParametricCatalogFragment fragment) {
    this.fragment = fragment;
  }

  public static Runnable create(final ParametricCatalogFragment fragment) {
    return new ParametricRefreshTask(fragment);
  }

  @Override
  public final void run() {
    ParametricCatalogFragment.access$1800(this.fragment);
  }
}
