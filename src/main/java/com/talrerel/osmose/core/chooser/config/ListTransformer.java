package com.talrerel.osmose.core.chooser.config;

import com.google.common.collect.Lists;

import com.talrerel.osmose.core.util.functions.Function2;

import java.util.List;

/**
 * Stateless Function2 shared as one instance; it gives accessories no search items.
 */
final class ListTransformer implements Function2 { // NOPMD
  private static final ListTransformer INSTANCE = new ListTransformer();

  private ListTransformer() {
    // Hidden default constructor.
  }

  public static Function2 getInstance() {
    return INSTANCE;
  }

  @Override
  public final Object apply(final Object o) {
    // The argument must be a List, or ClassCastException is thrown.
    return Lists.newArrayList();
  }
}
