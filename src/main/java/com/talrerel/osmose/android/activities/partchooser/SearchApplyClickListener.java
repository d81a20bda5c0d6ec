/*
 * Click listener for a single PartChooserFragment. It can be built only through create, since the
 * constructor is private, and every click calls setSearchOpen(false, false) on that fragment.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds one fragment and closes and applies its search on every click.
 */
final class SearchApplyClickListener implements View.OnClickListener {
  private final PartChooserFragment fragment;

  private SearchApplyClickListener(PartChooserFragment partChooserFragment) {
    this.fragment = partChooserFragment;
  }

  public static View.OnClickListener create(PartChooserFragment partChooserFragment) {
    return new SearchApplyClickListener(partChooserFragment);
  }

  @Override
  public final void onClick(View view) {
    // The clicked view is not used; only the fragment given at creation gets the call.
    this.fragment.setSearchOpen(false, false);
  }
}
