package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.core.util.ObjectUtils;

import com.talrerel.osmose.core.util.Pair;

import java.util.Comparator;

/**
 * Raw Comparator singleton that works only on Pair elements.
 */
final class ChooserItemComparator implements Comparator { // NOPMD
  private static final ChooserItemComparator INSTANCE = new ChooserItemComparator();

  private ChooserItemComparator() {
    // Hidden default constructor.
  }

  public static Comparator getInstance () {
    return INSTANCE;
  }
  @Override
  public final int compare(final Object o1,
                           final Object o2) {
    // Both arguments are cast to Pair. Anything else throws ClassCastException. Ordering is
    // decided by the second values of the pairs.
    return ObjectUtils.compare((Comparable) ((Pair) o1).second, (Comparable) ((Pair) o2).second);
  }
}
