/*
 * Wraps a controller and a catalog display state in a Runnable that starts the catalog activity
 * from the controller's activity, so the start can be posted later, for example through
 * runOnUiThread.
 */
package com.talrerel.osmose.android.activities.presenters;

import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;

final class CatalogOpener implements Runnable {
  private final HomeController controller;
  private final CatalogDisplayState item;

  private CatalogOpener(final HomeController controller, final CatalogDisplayState item) {
    this.controller = controller;
    this.item = item;
  }
  public static Runnable of(final HomeController controller, final CatalogDisplayState item) {
    return new CatalogOpener(controller, item);
  }

  @Override
  public void run() {CatalogActivity.start(controller.activity, item);}
}
