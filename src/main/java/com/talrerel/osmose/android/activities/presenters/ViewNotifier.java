/*
 * Runnable that calls notifyViews on its controller, which in turn posts an ObserverNotifier while
 * a view is present.
 */
package com.talrerel.osmose.android.activities.presenters;

final class ViewNotifier
  implements Runnable {
  private final ChooserController owner;

  private ViewNotifier(final ChooserController owner) {
    this.owner = owner;
  }

  public static Runnable create(final ChooserController controller) {
    return new ViewNotifier(controller);
  }

  @Override
  public void run() {
    owner.notifyViews();
  }
}
