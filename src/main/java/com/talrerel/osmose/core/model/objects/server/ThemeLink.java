package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.util.List;

/**
 * Link of a theme to the shade it puts on one zone.
 */
public class ThemeLink extends BaseThemeLinks {
  private final List<String> shadeCategories;

  public ThemeLink(final long id, final long themeId, final long zoneId, final long shadeId,
      final String shadeReference, final List<String> shadeCategories,
      final Optional<String> shadeFamily) {
    super(id, themeId, zoneId, shadeId, shadeReference, shadeFamily);
    this.shadeCategories = shadeCategories;
  }

  /** Shades have no incremental anchor. */
  @Override
  public boolean hasIncrementalAnchorId() {
    return false;
  }

  @Override
  public List<String> itemCategories() {
    return shadeCategories;
  }
}
