package com.talrerel.osmose.core.configuration;

import com.talrerel.osmose.core.cache3.PropertyCache;

import io.b.g_2;
import io.b.h_2;

/**
 * Emits the project DAO's result for every stored project id.
 */
public final class ProjectIdsOnSubscribe implements h_2<Long> {

  private final ProjectStore store;
  /**
   * Always true here; it is passed straight to queryIds.
   */
  private final boolean includeAll;

  public ProjectIdsOnSubscribe(final ProjectStore store) {
    this.store = store;
    this.includeAll = true;
  }

  @Override
  public void a(final g_2<Long> subscriber) {
    // Reading stops as soon as subscriber.b() is true, and completion is sent only if it never
    // was. Errors go to the subscriber, and the cursor's load() runs on every path.
    final PropertyCache cursor = store.projectDao()
                                      .queryIds(includeAll);
    try {
      while (!subscriber.b() && cursor.refresh()) {
        subscriber.a(store.projectDao()
                          .delete(cursor.getLong(0)));
      }

      if (!subscriber.b()) {
        subscriber.a();
      }
    } catch (final Exception e) {
      subscriber.a(e);
    } finally {
      cursor.load();
    }
  }
}
