/*
 * Deferred source of the server time for ObjectSyncManager: each call builds a fresh TIME request
 * through ApiObjectLoader and returns it as an Observable, so Observable.defer can start it per
 * subscriber.
 */
package com.talrerel.osmose.android.api;

import android.content.Context;

import com.talrerel.osmose.android.api.ApiManager.ApiMode;
import com.talrerel.osmose.android.api.ApiManager.ApiType;
import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.Flowable;

import java.util.concurrent.Callable;

final class TimeFetchCallable
    implements Callable {
  private final Context context;
  private final ApiMode syncMode;

  private TimeFetchCallable(final Context context, final ApiMode syncMode) {
    this.context = context;
    this.syncMode = syncMode;
  }

  public static Callable create(final Context context,
                                final ApiMode syncMode) {
    return new TimeFetchCallable(context, syncMode);
  }

  /**
   * Requests the current server time.
   */
  @Override
  public Object call() {
    final Flowable<MapParameters> dateObservable =
        ApiObjectLoader.fetchObjects(context, syncMode, ApiType.TIME).get(0);
    return dateObservable.toObservable();
  }
}
