package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds one fragment and closes and applies its search on every click.
 */
final class ChooserClickForwarder2 implements View.OnClickListener {
  private final PartChooserFragment fragment;

  private ChooserClickForwarder2(PartChooserFragment partChooserFragment) {
    this.fragment = partChooserFragment;
  }

  public static View.OnClickListener create(PartChooserFragment partChooserFragment) {
    return new ChooserClickForwarder2(partChooserFragment);
  }

  @Override
  public final void onClick(View view) {
    this.fragment.setSearchOpen(false, false);
  }
}
