/*
 * Cache loader for getStringPreference: returns the stored string, or getDefaultString only when
 * none is stored.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import java.util.concurrent.Callable;

final class StringLoader implements Callable {
  private final String key;
  private final Context context;

  private StringLoader(final String key, final Context context) {
    this.key = key;
    this.context = context;
  }

  public static Callable create(final String key, final Context context) {
    return new StringLoader(key, context);
  }

  @Override
  public final Object call() {
    final String value = AppPreferences.preferences.getString(key, null);
    // The default is computed only for missing values, so a stored value under any key is returned
    // without being checked against getDefaultString.
    return value != null ? value : AppPreferences.getDefaultString(context, key);
  }
}
