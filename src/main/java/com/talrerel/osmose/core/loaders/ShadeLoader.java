package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.PartInstanceSearches;
import com.talrerel.osmose.core.loading.BatchLoader;
import com.talrerel.osmose.core.loading.FillLevel;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.callback.ListCallback;

import io.reactivex.FlowableEmitter;
import io.reactivex.SingleEmitter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Loads shades. */
public final class ShadeLoader extends DataLayer {

  /**
   * Create the shade loader.
   *
   * @param factory {@link DataLayerFactory}.
   */
  public ShadeLoader(final DataLayerFactory factory) {
    // Shares the factory with the other loaders, and query() reaches the data source through it.
    super(factory);
  }

  /** Shade search queries. */
  public PartInstanceSearches query() {
    // Every search in this class goes through these shade queries, always sorted by the catalog's
    // shade sorting.
    return factory.dataSource.database().partInstanceSearches();
  }

  // Single load

  private Shade findShade(
      final Configuration configuration,
      final long shadeId,
      final PartInstance shadeRelationship,
      final Optional<BigDecimal> surfaceToFill) {
    // The ID and the relationship together narrow the search. Surface filters stay absent for a
    // single lookup.
    final PropertyCache cursor =
        query()
            .selectShades(
                Optional.of(shadeId),
                shadeRelationship,
                Optional.absent(),
                Optional.absent(),
                PartInstanceSearches.PartInstanceSearchType.CLASSIC,
                configuration.furniture().catalog().sorting().shades);
    // The finally block runs load() on the cursor even when readShade throws or the method returns
    // early.
    try {
      if (cursor.refresh()) {
        // Only the first row is read. Any further matching rows are ignored.
        return readShade(
            cursor, configuration, shadeRelationship, surfaceToFill, new Shade.ShadeTempData());
      }
    } finally {
      cursor.load();
    }
    return null;
  }

  // Multiload

  /**
   * Finds the IDs of the shades available for the given part instance.
   *
   * @param chosenDressing Currently selected dressing.
   * @return The IDs of the shades.
   */
  public Set<Long> loadShadeIds(
      final Configuration configuration, final PartInstance chosenDressing) {
    final PropertyCache cursor =
        query()
            .selectShades(
                Optional.absent(),
                chosenDressing,
                Optional.absent(),
                Optional.absent(),
                PartInstanceSearches.PartInstanceSearchType.IDS_ONLY,
                configuration.furniture().catalog().sorting().shades);
    // Duplicate IDs across rows collapse into one entry because the result is a Set.
    final Set<Long> ids = Sets.newHashSet();
    try {
      while (cursor.refresh()) {
        ids.add(cursor.getLong(0));
      }
    } finally {
      cursor.load();
    }
    return ids;
  }

  /**
   * Load all the shades for the furniture.
   *
   * <p>When a callback is given, the shades are sent to it and the returned list stays empty.
   *
   * @param configuration {@link Configuration}.
   * @return Available shades.
   */
  public List<Shade> loadShades(
      final Configuration configuration,
      final Optional<List<List<Long>>> surfaceIds,
      final Optional<String> surfaceToFill,
      final PartInstance shadeRelationship,
      final Optional<BigDecimal> surface,
      final FillLevel fillLevel,
      final Optional<FlowableEmitter<? super Shade>> callback) {

    // This list stays empty and is returned as is when a callback is given.
    List<Shade> shades = Lists.newArrayList();
    final PropertyCache cursor =
        query()
            .selectShades(
                Optional.absent(),
                shadeRelationship,
                surfaceIds,
                surfaceToFill,
                PartInstanceSearches.PartInstanceSearchType.CLASSIC,
                configuration.furniture().catalog().sorting().shades);
    try {
      try {
        // The batch reads the cursor in groups of 150. Each group passes through the consumer
        // below.
        final BatchLoader batch = BatchLoader.create(150);
        // One ShadeTempData is shared by every row the mapper reads. readShade overwrites all its
        // fields before each Shade is built.
        batch.mapper =
            ShadeReadFunction.create(
                this,
                configuration,
                shadeRelationship,
                surface,
                new Shade.ShadeTempData());
        // Each batch gets its fillLevel data before it leaves, always without production prices.
        batch.batchConsumer =
            (ListCallback<List>) shadeList -> ShadeLoader.this.fillShades(shadeList, fillLevel, false);
        batch.cursor = cursor;
        if (callback.isPresent()) {
          batch.sink = callback.get();
          batch.collect();
        } else {
          shades = batch.collect();
        }
        // onComplete() is called only while isCancelled() returns false.
        if (callback.isPresent() && !callback.get().isCancelled()) {
          callback.get().onComplete();
        }
      } catch (final Exception cause) {
        // Errors go to the callback. Without one, the caught exception is thrown to the caller.
        if (callback.isPresent()) {
          callback.get().onError(cause);
        } else {
          throw new RuntimeException(cause);
        }
      }
    } finally {
      cursor.load();
    }
    return shades;
  }

  /** Loads the shades with all their data and sends them to the given emitter. */
  public static void emitShades(
      final ShadeLoader loader,
      final Configuration configuration,
      final Optional<List<List<Long>>> surfaceIds,
      final Optional<String> surfaceToFill,
      final PartInstance shadeRelationship,
      final Optional<BigDecimal> surface,
      final FlowableEmitter<? super Shade> emitter) {
    // FillLevel.ALL loads both the other data and the options for every emitted shade.
    loader.loadShades(
        configuration,
        surfaceIds,
        surfaceToFill,
        shadeRelationship,
        surface,
        FillLevel.ALL,
        Optional.of(emitter));
  }

  /** Counts the matching shades and sends the count to the given emitter. */
  public static void emitShadeCount(
      final ShadeLoader loader,
      final Configuration configuration,
      final PartInstance shadeRelationship,
      final Optional<List<List<Long>>> surfaceIds,
      final Optional<String> surfaceToFill,
      final SingleEmitter emitter) {
    // The count search returns the total in column 0 of its first row.
    final PropertyCache cursor =
        loader
            .query()
            .selectShades(
                Optional.absent(),
                shadeRelationship,
                surfaceIds,
                surfaceToFill,
                PartInstanceSearches.PartInstanceSearchType.FOR_COUNT,
                configuration.furniture().catalog().sorting().shades);
    try {
      try {
        // Nothing is sent once the emitter is disposed. The count is 0 when the query returns no
        // row.
        if (!emitter.isDisposed()) {
          emitter.onSuccess(Long.valueOf(cursor.refresh() ? cursor.getLong(0) : 0L));
        }
      } catch (final Exception cause) {
        emitter.onError(cause);
      }
    } finally {
      cursor.load();
    }
  }

  /** Loads the shade with the given ID for the given relationship. */
  public Optional<Shade> loadShade(
      final Configuration configuration,
      final long shadeId,
      final PartInstance shadeRelationship,
      final Optional<BigDecimal> surfaceToFill) {
    final PropertyCache cursor =
        query()
            .selectShades(
                Optional.of(shadeId),
                shadeRelationship,
                Optional.absent(),
                Optional.absent(),
                PartInstanceSearches.PartInstanceSearchType.CLASSIC,
                configuration.furniture().catalog().sorting().shades);
    try {
      if (cursor.refresh()) {
        return Optional.of(
            readShade(
                cursor, configuration, shadeRelationship, surfaceToFill, new Shade.ShadeTempData()));
      }
    } finally {
      cursor.load();
    }
    return Optional.absent();
  }

  /** Loads all the shades of the configuration and sends them to the given emitter. */
  public static void emitAllShades(
      final ShadeLoader loader, final Configuration configuration, final FlowableEmitter<? super Shade> emitter) {
    try {
      // Shades are filled with NO_OPTIONS before any is emitted. The fill is skipped for an empty
      // list.
      final List<Shade> shades = loader.loadAllShades(configuration);
      if (!shades.isEmpty()) {
        loader.fillShades(shades, FillLevel.NO_OPTIONS, false);
      }
      for (final Shade shade : shades) {
        // isCancelled() is checked before each emit, and a true result stops the loop.
        if (emitter.isCancelled()) {
          break;
        }
        emitter.onNext(shade);
      }
      if (!emitter.isCancelled()) {
        emitter.onComplete();
      }
    } catch (final Exception cause) {
      emitter.onError(cause);
    }
  }

  /** Loads all the shades that are available for the configuration: theme and accessory ones. */
  public List<Shade> loadAllShades(final Configuration configuration) {
    final List<Shade> allShades = Lists.newArrayList();

    // Shades are only loaded when the furniture's shades are configurable
    if (configuration
        .furniture()
        .shadeConfig()
        .isConfigurable) {
      for (final Shade themeShade : loadThemeShades(configuration)) {
        allShades.add(themeShade);
      }
      final List<Accessory> acc = Lists.newArrayList();
      for (final Map.Entry<?, Accessory> pair :
          configuration.accessories().entrySet()) {
        acc.add(pair.getValue());
      }
      // This call also clears the shade preferences of every accessory in the configuration.
      final List<Shade> accessoryShades = loadAccessoryShades(configuration, acc);
      allShades.addAll(accessoryShades);
    }

    return allShades;
  }

  /**
   * Loads the {@link Shade}s chosen by the theme on the zones of the structure.
   *
   * <p>This method is for the theme structure
   */
  public List<Shade> loadThemeShades(final Configuration configuration) {
    final List<Shade> themeShades = Lists.newArrayList();
    // Theme shades need a structure and configurable shades
    if (configuration.structure() != null
        && configuration
            .furniture()
            .shadeConfig()
            .isConfigurable) {
      final Collection<Zone> zones =
          configuration.structure().allTargets(Modifiable.ModifiableType.SHADES);
      for (final Zone zone : zones) {

        final Optional<Long> choiceShadeId =
            configuration.themeInstance().itemIdOnTarget(zone.id());

        if (choiceShadeId.isPresent()) {
          final Optional<Shade> shade = loadZoneShade(configuration, zone, choiceShadeId.get());
          if (shade.isPresent()) {
            themeShades.add(shade.get());
          } else {
            System.err.println("The server probably send an invalid theme link");
          }
        }
      }
    }
    return themeShades;
  }

  /** Loads the zone default shade, for the given Id. */
  public Optional<Shade> loadZoneShade(
      final Configuration configuration, final Zone zone, final long shadeId) {
    final long dressingId = configuration.furniture().getDressingId().get();
    // Unlike loadAccessoryZoneShade, the location's level and id here are fixed values, not taken
    // from an accessory.
    final PartInstance relationship =
        PartInstance.from(
            Optional.absent(),
            new PartInstance.PartLocation(0L, -1L, PartInstance.PartTarget.from(zone.materialIds())),
            new PartInstance.PartCompatibility(dressingId, zone.id()));
    return Optional.fromNullable(
        findShade(configuration, shadeId, relationship, configuration.structure().surface()));
  }

  /**
   * Loads the {@link Shade}s chosen on the zones of the given {@link Accessory}s, then clears the
   * shade preferences of each {@link Accessory}.
   */
  public List<Shade> loadAccessoryShades(
      final Configuration configuration, final Collection<Accessory> accessories) {
    final List<Shade> shades = Lists.newArrayList();

    // Accessory shades are only loaded when the furniture's shades are configurable
    if (configuration
        .furniture()
        .shadeConfig()
        .isConfigurable) {

      for (final Accessory accessory : accessories) {
        final Collection<Zone> zones = accessory.allTargets(Modifiable.ModifiableType.SHADES);
        for (final Zone zone : zones) {
          // The accessory's own preference for the zone wins. The theme choice for the same zone
          // is the fallback.
          Optional<Long> shadeId = accessory.shadePreferenceOnZone(zone.id());
          if (!shadeId.isPresent()) {
            shadeId = configuration.themeInstance().itemIdOnTarget(zone.id());
          }
          if (shadeId.isPresent()) {
            Optional<Shade> shade =
                loadAccessoryZoneShade(configuration, accessory, zone, shadeId.get());
            if (shade.isPresent()) {
              shades.add(shade.get());
            } else {
              System.err.println("The server probably send an invalid theme link");
            }
          }
        }
        // Preferences are cleared after all zones of this accessory are read, even when none of
        // them matched.
        accessory.clearShadePreferences();
      }
    }
    return shades;
  }

  /** Loads the shades for the given {@link Accessory} and zone. */
  public Optional<Shade> loadAccessoryZoneShade(
      final Configuration configuration,
      final Accessory accessory,
      final Zone zone,
      final long shadeId) {
    // Requires a dressing ID, since get() on an absent Optional throws.
    final long dressingId = configuration.furniture().getDressingId().get();
    // The location carries the accessory's level and relationship id, so the search is scoped to
    // this accessory.
    final PartInstance relationship =
        PartInstance.from(
            Optional.absent(),
            new PartInstance.PartLocation(
                accessory.relationship().location().level,
                accessory.relationship().id(),
                PartInstance.PartTarget.from(zone.materialIds())),
            new PartInstance.PartCompatibility(dressingId, zone.id()));

    return Optional.fromNullable(
        findShade(configuration, shadeId, relationship, accessory.surface()));
  }

  // READ

  static Shade readShade(
      final PropertyCache cursor,
      final Configuration configuration,
      final PartInstance shadeRelationship,
      final Optional<BigDecimal> surfaceToFill,
      final Shade.ShadeTempData data) {
    data.id = cursor.getLong(0);
    data.name = cursor.getString(1);
    // Price and surface go through findNonZeroBigDecimal, while ecotax is always absent for
    // shades.
    data.price = cursor.findNonZeroBigDecimal(2);
    data.ecotax = Optional.absent();
    data.catalogId = cursor.getInt(3);
    data.reference = cursor.getString(4);
    data.relationship = shadeRelationship;
    data.surface = cursor.findNonZeroBigDecimal(5);
    data.unit = cursor.findString(6);
    data.description = cursor.getString(7);
    data.categoriesAsString = cursor.findString(8);
    data.position = cursor.getLong(9);
    data.family = cursor.findString(10);
    Shade shade = new Shade(data);
    // The surface to fill is set and the shade is linked to the configuration before it is
    // returned.
    shade.setSurfaceToFill(surfaceToFill);
    shade.linkTo(configuration);
    return shade;
  }

  // OTHER LOADS
  /**
   * Load the {@link FillLevel#fillOptions option} and {@link FillLevel#fillOther other} data for
   * all the {@link Shade}s in the list.
   */
  public void fillShades(
      final Collection<Shade> shades, final FillLevel fillLevel, final boolean loadProduction) {

    // fillOther loads documents, price configurations and option items. fillOptions loads the
    // options on its own.
    if (fillLevel.fillOther) {
      factory.getDocuments().attachDocuments(shades);
      factory.getPriceConfigurations().loadPriceConfigurations(shades, loadProduction);
      factory.getOptionItems().linkReferences(OptionableLinker.OptionableType.SHADE, shades);
    }
    if (fillLevel.fillOptions) {
      factory.getOptions().loadOptions(shades);
    }
  }
}
