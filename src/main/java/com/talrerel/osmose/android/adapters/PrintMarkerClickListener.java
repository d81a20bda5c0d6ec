/*
 * Click handler that opens the marker URL in the given activity. The version is loaded on each
 * click, so the URL is the one current at that moment.
 */
package com.talrerel.osmose.android.adapters;

import android.app.Activity;
import android.view.View;

import com.talrerel.osmose.android.util.UrlOpener;
import com.talrerel.osmose.core.cache3.DataLayerFactory;

final class PrintMarkerClickListener implements View.OnClickListener {
  private final Activity activity;
  private PrintMarkerClickListener(final Activity activity) {
    this.activity = activity;
  }

  public static View.OnClickListener create(final Activity activity) {
    return new PrintMarkerClickListener(activity);
  }

  @Override public void onClick(final View v) {
    UrlOpener.openUrl(activity, DataLayerFactory.version().loadVersion().markerUrl);
  }
}
