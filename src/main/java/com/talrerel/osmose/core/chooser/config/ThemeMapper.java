/*
 * Stateless shared Function that wraps each incoming Theme in a new PartChooserItem.
 */
package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import com.talrerel.osmose.core.model.objects.server.Theme;

import io.reactivex.functions.Function;

final class ThemeMapper implements Function {
  private static final ThemeMapper INSTANCE = new ThemeMapper(); //NOPMD

  private ThemeMapper() {
    // Hidden default constructor.
  }

  public static Function getInstance() {
    return INSTANCE;
  }

  @Override
  public final Object apply(final Object theme) {
    // Each call builds a new item with 0 as the first argument, and a non-Theme input throws
    // ClassCastException.
    return new PartChooserItem(0, (Theme) theme);
  }
}
