package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.core.analytics.AppSettings;

/**
 * Calls showSections on the fragment with PRICE_CONFIGURABLE as the only section; setLoading posts
 * it to the recycler.
 */
final class FragmentInitRunnable implements Runnable {
  private final BasePartChooserFragment arg$1;

  private FragmentInitRunnable(BasePartChooserFragment basePartChooserFragment) {
    this.arg$1 = basePartChooserFragment;
  }

  public static Runnable create(BasePartChooserFragment basePartChooserFragment) {
    return new FragmentInitRunnable(basePartChooserFragment);
  }

  @Override
  public final void run() {
    this.arg$1.setFilters(new AppSettings.Section[]{ AppSettings.Section.PRICE_CONFIGURABLE });
  }
}
