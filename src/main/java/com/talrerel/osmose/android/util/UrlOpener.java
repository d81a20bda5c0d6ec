/*
 * Opens a string in a viewer activity when it carries a URL scheme, and reports whether it did.
 * Strings without a scheme are ignored.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.talrerel.osmose.core.util.UrlUtils;

public final class UrlOpener {

  public static boolean openUrl(
      @NonNull final Activity activity, @NonNull final String urlString) {
    final boolean hasUrl;

    if (UrlUtils.hasUrlScheme(urlString)) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
      hasUrl = true;
    } else {
      hasUrl = false;
    }

    return hasUrl;
  }
}
