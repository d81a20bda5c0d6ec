/*
 * Runnable that makes the given controller list its current items and hand them to its part list
 * views; posted to the UI thread.
 */
package com.talrerel.osmose.android.activities.presenters;

final class PartListRefresher
  implements Runnable {
  private final ChooserController owner;

  private PartListRefresher(final ChooserController owner) {
    this.owner = owner;
  }

  public static Runnable create(final ChooserController controller) {
    return new PartListRefresher(controller);
  }

  @Override
  public void run() {
    this.owner.getItems();
  }
}
