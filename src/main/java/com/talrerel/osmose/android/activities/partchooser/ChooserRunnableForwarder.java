package com.talrerel.osmose.android.activities.partchooser;

/**
 * Bound to one fragment; each run calls access$2600 with that fragment and nothing more.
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
    PartChooserFragment.access$2600(this.arg$1);
  }
}
