package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds one fragment and closes and applies its search on every click.
 */
final class ChooserClickForwarder2 implements View.OnClickListener {
  private final PartChooserFragment arg$1;

  private ChooserClickForwarder2(PartChooserFragment partChooserFragment) {
    this.arg$1 = partChooserFragment;
  }

  public static View.OnClickListener create(PartChooserFragment partChooserFragment) {
    return new ChooserClickForwarder2(partChooserFragment);
  }

  @Override
  public final void onClick(View view) {
    this.arg$1.setSearchOpen(false, false);
  }
}
