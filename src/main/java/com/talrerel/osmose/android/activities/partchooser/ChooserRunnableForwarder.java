/*
 * Wraps one PartChooserFragment as a Runnable whose run calls refreshContent on whatever thread
 * runs it; the fragment reference is fixed at creation and kept for the Runnable's lifetime.
 */
package com.talrerel.osmose.android.activities.partchooser;

/**
 * Bound to one fragment; each run refreshes that fragment's content.
 */
final class ChooserRunnableForwarder implements Runnable {
  private final PartChooserFragment fragment;

  private ChooserRunnableForwarder(PartChooserFragment partChooserFragment) {
    this.fragment = partChooserFragment;
  }

  public static Runnable create(PartChooserFragment partChooserFragment) {
    return new ChooserRunnableForwarder(partChooserFragment);
  }

  @Override
  public final void run() {
    this.fragment.refreshContent();
  }
}
