/*
 * Runnable that empties a PartChooserFragment2's adapter; hideLoading runs it on the UI thread,
 * and it does nothing while the adapter, created in onCreate, is still null.
 */
package com.talrerel.osmose.android.activities.partchooser;

import java.util.Collections;

final class ChooserClearRunnable implements Runnable {
  private final PartChooserFragment2 fragment;

  private ChooserClearRunnable(PartChooserFragment2 partChooserFragment2) {
    this.fragment = partChooserFragment2;
  }

  public static Runnable create(PartChooserFragment2 partChooserFragment2) {
    return new ChooserClearRunnable(partChooserFragment2);
  }

  @Override public final void run() {
    if (fragment.adapter != null) {
      fragment.adapter.updateItems(Collections.emptyList());
    }
  }
}
