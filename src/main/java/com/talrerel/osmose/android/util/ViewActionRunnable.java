package com.talrerel.osmose.android.util;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Wraps ViewAnimations.simulateActionDown so that it can be posted and run later. It holds the view
 * until then.
 */
final class ViewActionRunnable implements Runnable {

  @NonNull private final View view;

  private ViewActionRunnable(@NonNull final View view) {
    this.view = view;
  }

  public static Runnable create(@NonNull final View view) {
    return new ViewActionRunnable(view);
  }

  @Override
  public final void run() {
    ViewAnimations.simulateActionDown(view);
  }
}
