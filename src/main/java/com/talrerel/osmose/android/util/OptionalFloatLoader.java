/*
 * Cache loader for getOptionalFloatPreference: returns absent when the key is not stored, and
 * otherwise the stored float wrapped in an Optional.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import java.util.concurrent.Callable;

final class OptionalFloatLoader implements Callable {
  private final String key;
  private final Context context;

  private OptionalFloatLoader(final String key, final Context context) {
    this.key = key;
    this.context = context;
  }

  public static Callable create(String key, Context context) {
    return new OptionalFloatLoader(key, context);
  }

  @Override
  public final Object call() {
    final com.google.common.base.Optional<Float> result;
    // getDefaultFloat runs only in this branch, so a stored value under an invalid key is
    // rejected, while a missing one returns absent.
    if (AppPreferences.preferences.contains(key)) {
      result = com.google.common.base.Optional.fromNullable(
          AppPreferences.preferences.getFloat(key, AppPreferences.getDefaultFloat(context, key)));
    } else {
      result = com.google.common.base.Optional.absent();
    }
    return result;
  }
}
