package com.talrerel.osmose.android.activities.partchooser;

/**
 * Bound to one fragment; each run refreshes that fragment's content.
 */
final class ChooserRunnableForwarder implements Runnable {
  private final PartChooserFragment arg$1;

  private ChooserRunnableForwarder(PartChooserFragment partChooserFragment) {
    this.arg$1 = partChooserFragment;
  }

  public static Runnable create(PartChooserFragment partChooserFragment) {
    return new ChooserRunnableForwarder(partChooserFragment);
  }

  @Override
  public final void run() {
    this.arg$1.refreshContent();
  }
}
