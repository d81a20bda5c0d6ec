/*
 * Cache loader for getFloatPreference: returns the stored float or getDefaultFloat. The default is
 * computed even when a value is stored, so an invalid key always throws.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import java.util.concurrent.Callable;

final class FloatLoader implements Callable {
  private final String key;
  private final Context context;

  private FloatLoader(final String key, final Context context) {
    this.key = key;
    this.context = context;
  }

  public static Callable create(final String key, final Context context) {
    return new FloatLoader(key, context);
  }

  @Override
  public final Object call() {
    return AppPreferences.preferences.getFloat(key, AppPreferences.getDefaultFloat(context, key));
  }
}
