/*
 * Binds a configuration, part relationship, optional surface and one ShadeTempData to
 * ShadeLoader.readShade, so a BatchLoader can turn each cursor row into a Shade.
 * ShadeLoader.loadShades creates one of these per call and sets it as the batch mapper. Because
 * the same data object is reused for every row, readShade overwrites its fields from the row
 * before building each new Shade.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Shade;

import java.math.BigDecimal;

/**
 * Equivalent to:
 * <code>
 * new Function&lt;PropertyCache, Shade&gt;() {
 * public Shade apply(final PropertyCache cursor) {
 * return readShade(cursor, configuration, shadeRelationship, surfaceToFill, data);
 * }
 * }
 * </code>
 */
final class ShadeReadFunction implements Function {
  /** {@link ShadeLoader} instance. */
  private final ShadeLoader loader;

  /** {@link Configuration} instance. */
  private final Configuration configuration;

  /** Calling {@link PartInstance}. */
  private final PartInstance instance;

  /** Surface. */
  private final Optional<BigDecimal> surface;

  /** DTO. */
  private final Shade.ShadeTempData data;

  private ShadeReadFunction(
      final ShadeLoader loader,
      final Configuration configuration,
      final PartInstance instance,
      final Optional<BigDecimal> surface,
      final Shade.ShadeTempData data) {
    this.loader = loader;
    this.configuration = configuration;
    this.instance = instance;
    this.surface = surface;
    this.data = data;
  }

  /** Instance constructor. */
  public static Function create(
      final ShadeLoader loader,
      final Configuration configuration,
      final PartInstance instance,
      final Optional<BigDecimal> surface,
      final Shade.ShadeTempData data) {
    // This is the public entry point for building the function, since the constructor is private.
    return new ShadeReadFunction(loader, configuration, instance, surface, data);
  }

  @Override
  public Object apply(final Object input) {
    // The input must be a PropertyCache; the surface is passed to readShade as the shade's surface
    // to fill.
    return ShadeLoader.readShade(
        (PropertyCache) input, configuration, instance, surface, data);
  }
}
