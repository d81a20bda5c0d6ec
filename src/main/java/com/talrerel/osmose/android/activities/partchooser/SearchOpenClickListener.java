/*
 * Click listener for a single PartChooserFragment. It can be built only through create, since the
 * constructor is private, and every click calls setSearchOpen(true, false) on that fragment.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds one fragment and opens its search on every click.
 */
final class SearchOpenClickListener implements View.OnClickListener {
  private final PartChooserFragment fragment;

  private SearchOpenClickListener(PartChooserFragment partChooserFragment) {
    this.fragment = partChooserFragment;
  }

  public static View.OnClickListener create(PartChooserFragment partChooserFragment) {
    return new SearchOpenClickListener(partChooserFragment);
  }

  @Override
  public final void onClick(View view) {
    // The clicked view is not passed on to the fragment.
    this.fragment.setSearchOpen(true, false);
  }
}
