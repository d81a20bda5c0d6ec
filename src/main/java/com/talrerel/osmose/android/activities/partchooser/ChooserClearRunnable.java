package com.talrerel.osmose.android.activities.partchooser;

import java.util.Collections;

/**
 * On run, replaces the adapter's items with an empty list; does nothing while the adapter is null.
 */
final class ChooserClearRunnable implements Runnable {
  private final PartChooserFragment2 arg$1;

  private ChooserClearRunnable(PartChooserFragment2 partChooserFragment2) {
    this.arg$1 = partChooserFragment2;
  }

  public static Runnable create(PartChooserFragment2 partChooserFragment2) {
    return new ChooserClearRunnable(partChooserFragment2);
  }

  @Override public final void run() {
    PartChooserFragment2 partChooserFragment2 = this.arg$1;
    if (partChooserFragment2.adapter != null) {
      partChooserFragment2.adapter.updateItems(Collections.emptyList());
    }
  }
}
