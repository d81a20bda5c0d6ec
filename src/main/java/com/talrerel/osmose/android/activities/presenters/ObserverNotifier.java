/*
 * Runnable that, when run, makes the given controller tell each of its search listeners the search
 * closed, provided it still has a view.
 */
package com.talrerel.osmose.android.activities.presenters;

final class ObserverNotifier
  implements Runnable {
  private final ChooserController owner;

  private ObserverNotifier(final ChooserController owner) {
    this.owner = owner;
  }

  public static Runnable create(final ChooserController owner) {
    return new ObserverNotifier(owner);
  }

  @Override
  public void run() {
    ChooserController.closeSearchViews(this.owner);
  }
}
