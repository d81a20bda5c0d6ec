/*
 * Click handler that reports a help page to the adapter's listener. The page is looked up in
 * adapter.pages by the stored index only when the click happens, so it reflects the list at that
 * moment.
 */
package com.talrerel.osmose.android.adapters;

import android.view.View;

final class HelpPageClickListener implements View.OnClickListener {
  private final HelpPagerAdapter adapter;
  private final int position;

  private HelpPageClickListener(final HelpPagerAdapter adapter, final int position) {
    this.adapter = adapter;
    this.position = position;
  }

  public static View.OnClickListener create(final HelpPagerAdapter adapter, final int position) {
    return new HelpPageClickListener(adapter, position);
  }

  @Override public void onClick(final View v) {
    this.adapter.listener.onHelpPageSelected(this.adapter.pages.get(this.position));
  }
}
