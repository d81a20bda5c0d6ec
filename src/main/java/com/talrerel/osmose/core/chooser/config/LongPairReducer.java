package com.talrerel.osmose.core.chooser.config;

import io.b.d.c_2;

/**
 * Stateless two-argument reducer over Long counts, shared as one instance.
 */
final class LongPairReducer implements c_2 { //NOPMD
  private static final LongPairReducer INSTANCE = new LongPairReducer(); //NOPMD

  private LongPairReducer() {
    // Hidden default constructor.
  }

  public static c_2 getInstance() {
    return INSTANCE;
  }

  @Override
  public final Object a(final Object offset, final Object delta) {
    // Both arguments must be Long. A non-Long throws ClassCastException and null reaches
    // mergeCounts.
    return com.talrerel.osmose.core.chooser.config.ConfigurationChooserPresenter.mergeCounts((Long) offset, (Long) delta);
  }
}
