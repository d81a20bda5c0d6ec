/*
 * Runnable that setLoading posts to the recycler; when run it calls the fragment's setFilters with
 * PRICE_CONFIGURABLE alone, which may rebuild the list through dismiss.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.core.analytics.AppSettings;

final class FragmentInitRunnable implements Runnable {
  private final BasePartChooserFragment fragment;

  private FragmentInitRunnable(BasePartChooserFragment basePartChooserFragment) {
    this.fragment = basePartChooserFragment;
  }

  public static Runnable create(BasePartChooserFragment basePartChooserFragment) {
    return new FragmentInitRunnable(basePartChooserFragment);
  }

  @Override
  public final void run() {
    this.fragment.setFilters(new AppSettings.Section[]{ AppSettings.Section.PRICE_CONFIGURABLE });
  }
}
