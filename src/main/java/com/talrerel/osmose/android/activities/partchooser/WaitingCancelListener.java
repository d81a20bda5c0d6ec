/*
 * Cancel handler for a waiting dialog; it runs the wrapped ScrollCallback when the dialog is
 * cancelled.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.DialogInterface;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

public final class WaitingCancelListener implements DialogInterface.OnCancelListener {

  private WaitingCancelListener(final Optional callback) {
    optional = callback;
  }

  /**
   * The optional must hold a ScrollCallback, because onCancel calls get without a presence check
   * and Guava throws on an absent value.
   */
  public static DialogInterface.OnCancelListener create(Optional callback) {
    return new WaitingCancelListener(callback);
  }

  @Override
  public void onCancel(final DialogInterface dialog) {
    ((ScrollCallback) optional.get()).run();
  }

  private final Optional optional;
}
