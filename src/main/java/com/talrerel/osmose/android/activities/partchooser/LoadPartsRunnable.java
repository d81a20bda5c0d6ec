/*
 * Finishes a list rebuild on the UI thread by storing the collected optionables in the presenter
 * state and then running the update callback, in that order.
 */
package com.talrerel.osmose.android.activities.partchooser;

import java.util.List;

import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

final class LoadPartsRunnable implements Runnable {
  private final BasePartChooserFragment fragment;
  private final List optionables;
  private final ScrollCallback callback;

  private LoadPartsRunnable(BasePartChooserFragment basePartChooserFragment, List list, ScrollCallback scrollCallback) {
    this.fragment = basePartChooserFragment;
    this.optionables = list;
    this.callback = scrollCallback;
  }

  public static Runnable create(BasePartChooserFragment basePartChooserFragment, List list, ScrollCallback scrollCallback) {
    return new LoadPartsRunnable(basePartChooserFragment, list, scrollCallback);
  }

  @Override public final void run() {
    // The attached check repeats the one in dismiss because the view can be destroyed before this
    // runs; when detached, neither the state nor the list changes.
    if (fragment.views.attached) {
      fragment.presenter.getState().optionables = optionables;
      callback.run();
    }
  }
}
