package com.talrerel.osmose.core.chooser.config;

import io.reactivex.functions.BiFunction;

/**
 * Stateless two-argument reducer over Long counts, shared as one instance.
 */
final class LongPairReducer implements BiFunction { //NOPMD
  private static final LongPairReducer INSTANCE = new LongPairReducer(); //NOPMD

  private LongPairReducer() {
    // Hidden default constructor.
  }

  public static BiFunction getInstance() {
    return INSTANCE;
  }

  @Override
  public final Object apply(final Object offset, final Object delta) {
    // Both arguments must be Long. A non-Long throws ClassCastException and a null throws
    // NullPointerException when unboxed.
    return (Long) offset + (Long) delta;
  }
}
