/*
 * Back-to-list button handler: each click reads the RecapFragment's controller at click time and
 * asks it to show the list.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class RecapFragmentClickListener implements View.OnClickListener {

  private final RecapFragment fragment;

  private RecapFragmentClickListener(final RecapFragment fragment) {
    this.fragment = fragment;
  }

  public static View.OnClickListener of(final RecapFragment fragment) {
    return new RecapFragmentClickListener(fragment);
  }

  @Override
  public void onClick(final View view) {
    fragment.controller.showList();
  }
}
