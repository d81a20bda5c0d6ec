/*
 * Cache loader for getIntegerPreference: returns the stored int or getDefaultInteger. The default
 * is computed even when a value is stored, so an invalid key always throws.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import java.util.concurrent.Callable;

final class IntegerLoader implements Callable {
  private final String key;
  private final Context context;

  private IntegerLoader(final String key, final Context context) {
    this.key = key;
    this.context = context;
  }

  public static Callable create(final String key, final Context context) {
    return new IntegerLoader(key, context);
  }

  @Override
  public final Object call() {
    return AppPreferences.preferences.getInt(key, AppPreferences.getDefaultInteger(context, key));
  }
}
