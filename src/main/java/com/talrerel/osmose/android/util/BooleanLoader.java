/*
 * Cache loader for getBooleanPreference: returns the stored boolean or getDefaultBoolean. The
 * default is computed even when a value is stored, so an invalid key always throws.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import java.util.concurrent.Callable;

final class BooleanLoader implements Callable {
  private final String key;
  private final Context context;

  private BooleanLoader(final String key, final Context context) {
    this.key = key;
    this.context = context;
  }

  public static Callable create(final String key, final Context context) {
    return new BooleanLoader(key, context);
  }

  @Override
  public final Object call() {
    return AppPreferences.preferences.getBoolean(key, AppPreferences.getDefaultBoolean(context, key));
  }
}
