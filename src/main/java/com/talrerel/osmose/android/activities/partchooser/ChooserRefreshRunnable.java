package com.talrerel.osmose.android.activities.partchooser;

/**
 * On run, clears the fragment's adapter; the null check covers a fragment whose onCreate has not
 * run.
 */
final class ChooserRefreshRunnable implements Runnable {
  private final PartChooserFragment2 arg$1;

  private ChooserRefreshRunnable(PartChooserFragment2 partChooserFragment2) {
    this.arg$1 = partChooserFragment2;
  }

  public static Runnable create(PartChooserFragment2 partChooserFragment2) {
    return new ChooserRefreshRunnable(partChooserFragment2);
  }

  @Override
  public final void run() {
    PartChooserFragment2 partChooserFragment2 = this.arg$1;
    if (partChooserFragment2.adapter != null) {
      partChooserFragment2.adapter.updateItems(java.util.Collections.emptyList());
    }
  }
}
