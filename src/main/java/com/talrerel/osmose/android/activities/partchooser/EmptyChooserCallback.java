/*
 * Shared do-nothing ScrollCallback that createUpdateCallback returns when no view is attached, so
 * callers can always run the callback.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

final class EmptyChooserCallback implements ScrollCallback {
  private static final EmptyChooserCallback instance = new EmptyChooserCallback();

  private EmptyChooserCallback() {}

  public static ScrollCallback getInstance() {
    return instance;
  }

  @Override public final void run() {}
}
