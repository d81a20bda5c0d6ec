/*
 * Runnable that empties a PartChooserFragment2's adapter, as ChooserClearRunnable does;
 * showLoading runs it on the UI thread, and a null adapter, as before onCreate, is skipped.
 */
package com.talrerel.osmose.android.activities.partchooser;

final class ChooserRefreshRunnable implements Runnable {
  private final PartChooserFragment2 fragment;

  private ChooserRefreshRunnable(PartChooserFragment2 partChooserFragment2) {
    this.fragment = partChooserFragment2;
  }

  public static Runnable create(PartChooserFragment2 partChooserFragment2) {
    return new ChooserRefreshRunnable(partChooserFragment2);
  }

  @Override
  public final void run() {
    if (fragment.adapter != null) {
      fragment.adapter.updateItems(java.util.Collections.emptyList());
    }
  }
}
