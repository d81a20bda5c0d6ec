/*
 * Stateless shared Function that casts its input to List and returns that same object unchanged,
 * so any non-List throws ClassCastException.
 */
package com.talrerel.osmose.core.chooser.config;

import io.reactivex.functions.Function;

import java.util.List;

final class ListFlattener implements Function { //NOPMD
  private static final ListFlattener INSTANCE = new ListFlattener(); //NOPMD

  private ListFlattener() {
    // Hidden default constructor.
  }

  public static Function getInstance() {
    return INSTANCE;
  }

  @Override
  public final Object apply(final Object o) {
    return (List) o;
  }
}
