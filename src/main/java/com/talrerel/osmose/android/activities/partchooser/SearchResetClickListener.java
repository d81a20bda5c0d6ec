/*
 * Click listener for a single PartChooserFragment. It can be built only through create, since the
 * constructor is private, and every click calls resetSearch on that fragment.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds one fragment and resets its search on every click.
 */
final class SearchResetClickListener implements View.OnClickListener {
  private final PartChooserFragment fragment;

  private SearchResetClickListener(PartChooserFragment partChooserFragment) {
    this.fragment = partChooserFragment;
  }

  public static View.OnClickListener create(PartChooserFragment partChooserFragment) {
    return new SearchResetClickListener(partChooserFragment);
  }

  @Override
  public final void onClick(View view) {
    // The clicked view is ignored; the reset acts on the fragment given at creation.
    this.fragment.resetSearch();
  }
}
