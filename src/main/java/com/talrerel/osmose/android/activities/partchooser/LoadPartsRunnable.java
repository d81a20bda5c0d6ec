package com.talrerel.osmose.android.activities.partchooser;

import java.util.List;

import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

/**
 * Applies dismiss results on the UI thread: first it stores the optionables in the presenter
 * state, then it runs the update callback.
 */
final class LoadPartsRunnable implements Runnable {
  private final BasePartChooserFragment arg$1;
  private final List arg$2;
  private final ScrollCallback arg$3;

  private LoadPartsRunnable(BasePartChooserFragment basePartChooserFragment, List list, ScrollCallback scrollCallback) {
    this.arg$1 = basePartChooserFragment;
    this.arg$2 = list;
    this.arg$3 = scrollCallback;
  }

  public static Runnable create(BasePartChooserFragment basePartChooserFragment, List list, ScrollCallback scrollCallback) {
    return new LoadPartsRunnable(basePartChooserFragment, list, scrollCallback);
  }

  @Override public final void run() {
    BasePartChooserFragment basePartChooserFragment = this.arg$1;
    List list = this.arg$2;
    ScrollCallback scrollCallback = this.arg$3;
    // Once the view is gone, neither the state nor the adapter is touched.
    if (basePartChooserFragment.views.attached) {
      basePartChooserFragment.presenter.getState().optionables = list;
      scrollCallback.run();
    }
  }
}
