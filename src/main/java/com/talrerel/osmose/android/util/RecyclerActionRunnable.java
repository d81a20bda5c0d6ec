/*
 * Lets a scroll-to-position request be posted and carried out later by
 * ViewAnimations.scrollToPosition. Instances are built only through create. They hold their five
 * arguments in final fields and hand them over unchanged on run.
 */
package com.talrerel.osmose.android.util;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

/**
 * Defers ViewAnimations.scrollToPosition with every argument fixed at creation. If the adapter changes before
 * run, the position captured here is still used.
 */
final class RecyclerActionRunnable implements Runnable {

  /**
   * The holder and recycler view stay referenced until this runnable is run or dropped.
   */
  @NonNull private final ViewPresenter holder;
  private final boolean activate;
  @NonNull private final RecyclerView recyclerView;
  private final int position;
  @NonNull private final ScrollCallback callback;

  private RecyclerActionRunnable(
      @NonNull final ViewPresenter holder,
      final boolean activate,
      @NonNull final RecyclerView recyclerView,
      final int position,
      @NonNull final ScrollCallback callback) {
    this.holder = holder;
    this.activate = activate;
    this.recyclerView = recyclerView;
    this.position = position;
    this.callback = callback;
  }

  public static Runnable create(
      @NonNull final ViewPresenter holder,
      final boolean activate,
      @NonNull final RecyclerView recyclerView,
      final int position,
      @NonNull final ScrollCallback callback) {
    return new RecyclerActionRunnable(holder, activate, recyclerView, position, callback);
  }

  @Override
  public final void run() {
    // The argument order differs from the constructor: activate is passed after position here.
    ViewAnimations.scrollToPosition(holder, recyclerView, position, activate, callback);
  }
}
