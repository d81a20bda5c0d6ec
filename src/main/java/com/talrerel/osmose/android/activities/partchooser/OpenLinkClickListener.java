/*
 * Open-link handler: opens the URL held in the recap_direct_send_link_value string resource from
 * the fragment's activity. RecapFragment puts it on the second button when the sender style is
 * LINK.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.UrlOpener;

final class OpenLinkClickListener implements View.OnClickListener {

  private final RecapFragment fragment;

  private OpenLinkClickListener(final RecapFragment fragment) {
    this.fragment = fragment;
  }

  public static View.OnClickListener of(final RecapFragment fragment) {
    return new OpenLinkClickListener(fragment);
  }

  @Override
  public void onClick(final View v) {
    UrlOpener.openUrl(
        fragment.getActivity(), fragment.getString(R.string.recap_direct_send_link_value));
  }
}
