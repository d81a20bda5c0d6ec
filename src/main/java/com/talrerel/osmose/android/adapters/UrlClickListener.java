package com.talrerel.osmose.android.adapters;

import android.app.Activity;
import android.view.View;

import com.talrerel.osmose.android.util.UrlOpener;

/**
 * Holds the activity and URL given at creation and opens the URL on click.
 */
final class UrlClickListener implements View.OnClickListener {
  private final Activity activity;
  private final String url;

  private UrlClickListener(final Activity activity, final String url) {
    this.activity = activity;
    this.url = url;
  }

  public static View.OnClickListener create(final Activity activity, final String url) {
    return new UrlClickListener(activity, url);
  }

  @Override public void onClick(final View v) {
    UrlOpener.openUrl(this.activity, this.url);
  }
}
