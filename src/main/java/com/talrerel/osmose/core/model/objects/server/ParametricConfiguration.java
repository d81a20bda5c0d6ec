/*
 * Holds the dimension ranges of a parametric furniture item and the size limits of its doors, and
 * derives how many doors a given width allows. Values come from a mutable holder. When a catalog
 * is given, its own configuration fills every value the holder leaves absent, and whatever is
 * still absent becomes zero. The door-count methods read only the two door sizes, and a zero size
 * makes each of them return a fixed answer.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.math.BigDecimal;

public class ParametricConfiguration implements Serializable {
  public final BigDecimal depthDefault;
  public final BigDecimal depthMax;
  public final BigDecimal depthMin;
  public final BigDecimal heightDefault;
  public final BigDecimal heightMax;
  public final BigDecimal heightMin;
  public final BigDecimal widthDefault;
  public final BigDecimal widthMax;
  public final BigDecimal widthMin;
  public final BigDecimal doorMaximumSize;
  public final BigDecimal doorMinimumSize;

  /**
   * Upper clamp for the maximum door count; at this value the clamp never lowers an int result.
   */
  private static final int DOOR_COUNT_MAX = Integer.MAX_VALUE;
  private static final int DOOR_COUNT_MIN = 2;

  /**
   * Builds from the holder alone, so each absent value becomes zero.
   */
  public ParametricConfiguration(final ParametricTempData data) {
    this(data, Optional.absent());
  }

  /**
   * Optional.of rejects null, so a catalog must be given; its configuration supplies the values
   * the holder lacks.
   */
  public ParametricConfiguration(final ParametricTempData data, final Catalog catalog) {
    this(data, Optional.of(catalog));
  }

  /**
   * The merge writes into the caller's holder itself, so the holder keeps the catalog values
   * afterwards. It has to run before the zero defaults, or catalog values could never replace an
   * absent entry.
   */
  private ParametricConfiguration(
      final ParametricTempData data, final Optional<Catalog> maybeCatalog) {
    if (maybeCatalog.isPresent()) {
      final Catalog catalog = maybeCatalog.get();
      data.mergeWith(catalog.parametricConfiguration());
    }

    this.depthDefault = data.depthDefault.or(BigDecimal.ZERO);
    this.depthMax = data.depthMax.or(BigDecimal.ZERO);
    this.depthMin = data.depthMin.or(BigDecimal.ZERO);
    this.heightDefault = data.heightDefault.or(BigDecimal.ZERO);
    this.heightMax = data.heightMax.or(BigDecimal.ZERO);
    this.heightMin = data.heightMin.or(BigDecimal.ZERO);
    this.widthDefault = data.widtDefault.or(BigDecimal.ZERO);
    this.widthMax = data.widthMax.or(BigDecimal.ZERO);
    this.widthMin = data.widthMin.or(BigDecimal.ZERO);
    this.doorMaximumSize = data.doorMaximumSize.or(BigDecimal.ZERO);
    this.doorMinimumSize = data.doorMinimumSize.or(BigDecimal.ZERO);
  }

  /**
   * A zero maximum door size returns 0. Otherwise the count is width over that size, rounded up at
   * the width's scale (so with a whole width no door exceeds that size), then truncated and raised
   * to at least two. Width 2000 with maximum 500 gives 4; width 2100 gives 5; width 600 gives 2.
   */
  public final int minimumDoorCountFor(final BigDecimal furnitureWidth) {
    final int result;
    if (this.doorMaximumSize.signum() == 0) {
      result = 0;
    } else {
      result = Math.max(DOOR_COUNT_MIN, furnitureWidth.divide(this.doorMaximumSize, 2).intValue());
    }
    return result;
  }

  /**
   * The zero check avoids a division by zero and returns 1. Otherwise the width is divided by the
   * minimum door size at the width's scale, rounding down, then truncated to an int. Width 2000
   * with a minimum of 450 gives 4, and width 400 gives 0.
   */
  public final int maximumDoorCountFor(final BigDecimal furnitureWidth) {
    final int result;
    if (this.doorMinimumSize.signum() == 0) {
      result = 1;
    } else {
      result =
          Math.min(DOOR_COUNT_MAX, furnitureWidth.divide(this.doorMinimumSize, 1).intValue());
    }
    return result;
  }

  /**
   * Every value starts absent, so a catalog merge can tell which ones the source left out.
   */
  public static class ParametricTempData {
    public Optional<BigDecimal> depthDefault = Optional.absent();
    public Optional<BigDecimal> depthMax = Optional.absent();
    public Optional<BigDecimal> depthMin = Optional.absent();
    public Optional<BigDecimal> heightDefault = Optional.absent();
    public Optional<BigDecimal> heightMax = Optional.absent();
    public Optional<BigDecimal> heightMin = Optional.absent();
    public Optional<BigDecimal> widtDefault = Optional.absent();
    public Optional<BigDecimal> widthMax = Optional.absent();
    public Optional<BigDecimal> widthMin = Optional.absent();
    public Optional<BigDecimal> doorMaximumSize = Optional.absent();
    public Optional<BigDecimal> doorMinimumSize = Optional.absent();

    /**
     * Fills each absent value from the given configuration and leaves present ones untouched.
     * Every field of a built configuration is non-null, so all values are present afterwards and a
     * later merge changes nothing.
     */
    public final void mergeWith(final ParametricConfiguration configuration) {
      if (!this.depthDefault.isPresent()) {
        this.depthDefault = Optional.of(configuration.depthDefault);
      }
      if (!this.depthMax.isPresent()) {
        this.depthMax = Optional.of(configuration.depthMax);
      }
      if (!this.depthMin.isPresent()) {
        this.depthMin = Optional.of(configuration.depthMin);
      }
      if (!this.heightDefault.isPresent()) {
        this.heightDefault = Optional.of(configuration.heightDefault);
      }
      if (!this.heightMax.isPresent()) {
        this.heightMax = Optional.of(configuration.heightMax);
      }
      if (!this.heightMin.isPresent()) {
        this.heightMin = Optional.of(configuration.heightMin);
      }
      if (!this.widtDefault.isPresent()) {
        this.widtDefault = Optional.of(configuration.widthDefault);
      }
      if (!this.widthMax.isPresent()) {
        this.widthMax = Optional.of(configuration.widthMax);
      }
      if (!this.widthMin.isPresent()) {
        this.widthMin = Optional.of(configuration.widthMin);
      }
      if (!this.doorMaximumSize.isPresent()) {
        this.doorMaximumSize = Optional.of(configuration.doorMaximumSize);
      }
      if (!this.doorMinimumSize.isPresent()) {
        this.doorMinimumSize = Optional.of(configuration.doorMinimumSize);
      }
    }
  }
}
