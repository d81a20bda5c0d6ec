/*
 * Adds price and ecotax overriding to a theme: when a Configuration is linked, its overriders may
 * supply a linked price or ecotax, with the theme's own raw values as fallback.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;

public class Theme extends BaseTheme<ThemeLink> {
  public Theme(ThemeTempData tempData) {
    super(tempData);
  }

  /**
   * Copies through fillTempData and the constructor, then lets copyExtraInfoIn add further state
   * to the new instance.
   */
  @Override
  public final Theme copy() {
    final ThemeTempData tempData = new ThemeTempData();
    fillTempData(tempData);
    final Theme copy = new Theme(tempData);
    copyExtraInfoIn(copy);
    return copy;
  }

  @Override
  public final boolean useThemePrice() {
    return rawPrice().isPresent();
  }

  /**
   * A set displayPrice field wins; otherwise a linked theme asks the overriders and falls back to
   * rawPrice. An unlinked theme with no displayPrice returns absent even when a raw price exists.
   */
  @Override
  public Optional<BigDecimal> displayPrice() {
    if (displayPrice == null && linkedConfig != null) {
      return linkedConfig.overriders().linkedPrice(this).or(rawPrice());
    } else {
      return Optional.fromNullable(displayPrice);
    }
  }

  @Override
  public Optional<BigDecimal> rawEcotax() {
    if (linkedConfig != null) {
      return (
          linkedConfig.overriders().linkedEcotax(this).or(super.rawEcotax())
      );
    } else {
      return super.rawEcotax();
    }
  }

  @Override
  protected SortingOrder sortingOrder(final ItemSorting sorting) {
    return sorting.dressingThemes;
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_THEME, id());
  }

  public static class ThemeTempData extends BaseThemeTempData {}
}
