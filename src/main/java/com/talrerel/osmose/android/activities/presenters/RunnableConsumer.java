package com.talrerel.osmose.android.activities.presenters;

/**
 * Runs each received value as a Runnable. Any other value fails with ClassCastException.
 */
final class RunnableConsumer
  implements io.b.d.f_2 {
  private static final RunnableConsumer instance =
    new RunnableConsumer();

  private RunnableConsumer() {}

  public static io.b.d.f_2 getInstance() {
    return instance;
  }

  @Override
  public void accept(final Object value) {
    ((Runnable) value).run();
  }
}
