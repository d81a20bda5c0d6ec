/*
 * Shared single-instance RxJava consumer that runs each value it receives; a value that is not a
 * Runnable makes the cast throw.
 */
package com.talrerel.osmose.android.activities.presenters;

final class RunnableConsumer
  implements io.reactivex.functions.Consumer {
  private static final RunnableConsumer instance =
    new RunnableConsumer();

  private RunnableConsumer() {}

  public static io.reactivex.functions.Consumer getInstance() {
    return instance;
  }

  @Override
  public void accept(final Object value) {
    ((Runnable) value).run();
  }
}
