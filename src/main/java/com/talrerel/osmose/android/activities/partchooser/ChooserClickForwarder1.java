package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds one fragment and opens its search on every click.
 */
final class ChooserClickForwarder1 implements View.OnClickListener {
  private final PartChooserFragment arg$1;

  private ChooserClickForwarder1(PartChooserFragment partChooserFragment) {
    this.arg$1 = partChooserFragment;
  }

  public static View.OnClickListener create(PartChooserFragment partChooserFragment) {
    return new ChooserClickForwarder1(partChooserFragment);
  }

  @Override
  public final void onClick(View view) {
    this.arg$1.setSearchOpen(true, false);
  }
}
