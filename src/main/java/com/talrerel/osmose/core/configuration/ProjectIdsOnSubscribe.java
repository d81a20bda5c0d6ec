package com.talrerel.osmose.core.configuration;

import com.talrerel.osmose.core.cache3.PropertyCache;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

/**
 * Emits every stored project id.
 */
public final class ProjectIdsOnSubscribe implements FlowableOnSubscribe<Long> {

  private final ProjectStore store;
  /**
   * Always true here; it is passed straight to projectIds.
   */
  private final boolean includeAll;

  public ProjectIdsOnSubscribe(final ProjectStore store) {
    this.store = store;
    this.includeAll = true;
  }

  @Override
  public void subscribe(final FlowableEmitter<Long> subscriber) {
    // Reading stops as soon as subscriber.isCancelled() is true, and completion is sent only if it never
    // was. Errors go to the subscriber, and the cursor's load() runs on every path.
    final PropertyCache cursor = store.projectDao()
                                      .projectIds(includeAll);
    try {
      while (!subscriber.isCancelled() && cursor.refresh()) {
        subscriber.onNext(cursor.getLong(0));
      }

      if (!subscriber.isCancelled()) {
        subscriber.onComplete();
      }
    } catch (final Exception e) {
      subscriber.onError(e);
    } finally {
      cursor.load();
    }
  }
}
