package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds one fragment and resets its search on every click.
 */
final class ChooserClickForwarder3 implements View.OnClickListener {
  private final PartChooserFragment fragment;

  private ChooserClickForwarder3(PartChooserFragment partChooserFragment) {
    this.fragment = partChooserFragment;
  }

  public static View.OnClickListener create(PartChooserFragment partChooserFragment) {
    return new ChooserClickForwarder3(partChooserFragment);
  }

  @Override
  public final void onClick(View view) {
    this.fragment.resetSearch();
  }
}
