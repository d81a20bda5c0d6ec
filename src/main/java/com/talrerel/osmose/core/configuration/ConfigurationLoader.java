/*
 * Builds, restores, saves and fills furniture configurations through the data-layer loaders, and
 * streams results to RxJava emitters. The static emit methods run buildConfiguration, the
 * recursive expandCombinations or default-item loading inside try/catch, so any exception reaches
 * the subscriber through onError. buildConfiguration sets the furniture, structure, shade styles
 * and themes, optionally adds accessories and shades, and then passes the result to
 * fillConfigurations. fillConfigurations fills every part of a batch against one catalog.
 * loadStoredConfiguration reads stored rows through PropertyCache cursors, advancing with refresh
 * and always calling load in finally. When a stored part is missing it rebuilds a default
 * configuration, and when the furniture is missing it deletes the row.
 */
package com.talrerel.osmose.core.configuration;

import static com.talrerel.osmose.core.model.interfaces.Modifiable.ModifiableType.ACCESSORIES;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.exception2.StateException;
import com.talrerel.osmose.core.loaders.ShadeLoader;
import com.talrerel.osmose.core.loaders.StructureLoader;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.loading.FillLevel;
import com.talrerel.osmose.core.c.d.store.ConfigurationStore;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartCompatibility;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartLocation;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartTarget;
import com.talrerel.osmose.core.model.objects.runtime.BaseThemeInstance.ThemeItem;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.core.geometry.FloatQuaternion;

import io.reactivex.FlowableEmitter;

import java.math.BigDecimal;
import java.sql.SQLDataException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Every loader and the data source come from the factory inherited from DataLayer.
 */
public final class ConfigurationLoader extends DataLayer {
  public ConfigurationLoader(DataLayerFactory factory) {
    super(factory);
  }

  /**
   * Resolved through the factory's cart store on each call instead of being kept in a field.
   */
  final ConfigurationStore dao() {
    return factory.dataSource.cartStore().configurationStore();
  }

  // Emits a fully populated configuration of the furniture, then completes.
  public static void emitConfiguration(
      ConfigurationLoader loader, long furnitureId,
      Optional parametricInformation, FlowableEmitter emitter
  ) {
    // Any failure, including StateException for an unknown furniture id, is sent to onError
    // instead of being thrown to the caller.
    try {
      // When emitter.isCancelled() is already true, nothing is built and completion is not signalled.
      if (!emitter.isCancelled()) {
        emitter.onNext(loader.buildConfiguration(furnitureId, parametricInformation, true));
        emitter.onComplete();
      }
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  /**
   * Always a populated build. loadStoredConfiguration uses it to replace a stored configuration
   * that has a missing part.
   */
  public final Configuration loadConfiguration(
      long furnitureId, Optional<ParametricInformation> parametricInformation
  ) {
    return buildConfiguration(furnitureId, parametricInformation, true);
  }

  // Emits every accessory combination that can be built on the furniture, then completes.
  public static void emitCombinations(ConfigurationLoader loader, long furnitureId, FlowableEmitter emitter) {
    try {
      // Built unpopulated, so the expansion starts from the bare structure; this build runs even
      // if emitter.isCancelled() is true.
      final Configuration configuration =
          loader.buildConfiguration(furnitureId, Optional.<ParametricInformation>absent(), false);
      if (!emitter.isCancelled()) {
        // 50 is only the starting capacity; the list grows with the number of combinations.
        final List<Configuration> configurations = Lists.newArrayListWithCapacity(50);
        // Level 0 means the expansion begins at the accessory locations of the structure itself.
        loader.expandCombinations(configuration, configurations, 0);
        // All combinations are filled in one batch once expansion ends, because the expansion only
        // loaded construction data.
        loader.fillConfigurations(configurations);
        for (Configuration combination : configurations) {
          if (emitter.isCancelled()) {
            break;
          }
          emitter.onNext(combination);
        }
      }
      // Unlike emitConfiguration, completion is signalled here even when the subscriber cancelled.
      emitter.onComplete();
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  /**
   * Depth-first search over the same mutable configuration. Each level loads candidates per
   * location, places one candidate per location in each round, and recurses one level deeper. Only
   * copies are added to configurations_, so later rounds can keep changing configuration_. A copy
   * is recorded when the furniture has no assembly, or when a level finds no candidates at all.
   */
  private void expandCombinations(Configuration configuration_, List<Configuration> configurations_, int level_) {
    // Keyed by Pair(parent, location), so two locations on the same parent, or the same location
    // on different parents, get separate candidate lists.
    Map<Object, List<Accessory>> accessoryLists = Maps.newHashMap();

    if (!configuration_.furniture().assemblyId().isPresent()) {
      // No assembly: the configuration is kept as is
      configurations_.add(configuration_.copy());
    } else {
      final long currentAssemblyId = configuration_.furniture().assemblyId().get();
      if (level_ == 0) {
        for (AssemblyLocation location : configuration_.structure().<AssemblyLocation>allTargets(ACCESSORIES)) {
          // Parent id -1 marks the structure as the parent, and the candidates sit one level below
          // the current one.
          PartLocation loc = new PartLocation(level_ + 1, -1L, PartTarget.fromAsList(location.internalId(), Optional.absent()));
          List<Accessory> accessories = factory.getAccessories().loadAccessoriesAtLocation(
              configuration_, loc, new PartCompatibility(currentAssemblyId, location.id()),
              FillLevel.CONSTRUCTION_ONLY
          );
          Object key = new Pair<>(configuration_.structure(), location);
          accessoryLists.put(key, accessories);
        }
      } else {
        for (Accessory acc_ : configuration_.accessories().values()) {
          // Only accessories placed at the current level act as parents, so each recursion moves
          // exactly one level down.
          if (acc_.relationship().location().level == level_) {
            for (AssemblyLocation location : acc_.<AssemblyLocation>allTargets(ACCESSORIES)) {
              List<Accessory> accessories = factory.getAccessories().loadAccessoriesAtLocation(
                  configuration_,
                  new PartLocation(level_ + 1, acc_.relationship().id(), PartTarget.fromAsList(location.internalId(), Optional.absent())),
                  new PartCompatibility(currentAssemblyId, location.id()),
                  FillLevel.CONSTRUCTION_ONLY
              );
              Object key = new Pair<>(acc_, location);
              accessoryLists.put(key, accessories);
            }
          }
        }
      }
      // Also stays true when there are no locations at all, so a level without locations ends the
      // branch with a copy.
      boolean allEmpty = true;
      for (List<Accessory> list : accessoryLists.values()) {
        allEmpty = !list.isEmpty() ? false : allEmpty;
      }

      if (allEmpty) {
        configurations_.add(configuration_.copy());
      } else {
        // Each round takes the head of every list and drops the lists it empties. With
        // A=[a1,a2,a3] and B=[b1], round 1 stores a1 and b1 and removes B, round 2 stores a2, and
        // round 3 stores a3 and removes A. That gives three recursions.
        while (!accessoryLists.isEmpty()) {
          for (Iterator<Entry<Object, List<Accessory>>> iterator = accessoryLists.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<Object, List<Accessory>> modListEntry = iterator.next();
            if (!modListEntry.getValue().isEmpty()) {
              configuration_.storeDisplayedAccessory(modListEntry.getValue().remove(0));
            }
            if (modListEntry.getValue().isEmpty()) {
              iterator.remove();
            }
          }
          // Recurses with this round's choices already stored in configuration_.
          expandCombinations(configuration_, configurations_, level_ + 1);
        }
      }
    }
  }

  // Emits the items loaded by default along with the given part, then completes.
  public static void emitDefaultItems(
      ConfigurationLoader loader, FurniturePart part, Configuration configuration,
      Configuration targetConfiguration, List currentItems, FlowableEmitter emitter
  ) {
    try {
      // Only accessory and shade parts are handled; any other type throws
      // IllegalArgumentException, which the catch turns into onError.
      switch (part.partType()) {
        case accessory: {
          final Accessory accessory = (Accessory) part;
          // Related accessories and their shades are filled without options.
          final FillLevel fillLevel = FillLevel.NO_OPTIONS;
          final List<Accessory> accessories = loader.factory.getAccessories()
              .loadRelatedAccessories(configuration, targetConfiguration, accessory, currentItems);
          loader.factory.getAccessories().fill(accessories, configuration.furniture().catalog(), fillLevel);
          for (Accessory defaultAccessory : accessories) {
            if (emitter.isCancelled()) {
              break;
            }
            emitter.onNext(defaultAccessory);
          }
          if (configuration.furniture().shadeConfig().isConfigurable) {
            // The requested accessory is included with its related accessories so that shades are
            // loaded for all of them.
            final List<Accessory> shadedAccessories = Lists.newArrayList(accessory);
            shadedAccessories.addAll(accessories);
            // Styles are applied before the shades are loaded, so each accessory's instance state
            // reflects its opacity and rotation styles.
            applyAccessoryStyles(configuration, shadedAccessories);
            final List<Shade> shades = loader.factory.getShades().loadAccessoryShades(configuration, shadedAccessories);
            loader.factory.getShades().fillShades(shades, fillLevel, false);
            for (Shade shade : shades) {
              if (emitter.isCancelled()) {
                break;
              }
              emitter.onNext(shade);
            }
          }
          break;
        }
        case shade: {
          final Shade shade = (Shade) part;
          final ShadeLoader shadeLoader = loader.factory.getShades();
          final List<Shade> shades = Lists.newArrayList();
          // A shade spreads only when its parent target is a zone marked autoApplyEverywhere. Any
          // other shade yields nothing, and the stream just completes.
          final Optional<?> parentTarget = shade.parentTarget();
          if (parentTarget.isPresent()) {
            // Assumes the parent target is a Zone; a ClassCastException would reach onError.
            final Zone zone = (Zone) parentTarget.get();
            final long zoneId = zone.id();
            if (zone != null && zone.autoApplyEverywhere()) {
              // The structure receives a copy only when the zone id is among its shade targets.
              if (targetConfiguration.structure().targets(Modifiable.ModifiableType.SHADES).containsKey(zoneId)) {
                final Optional<Shade> structureShade =
                    shadeLoader.loadZoneShade(targetConfiguration, zone, shade.id());
                if (structureShade.isPresent()) {
                  shades.add(structureShade.get());
                }
              }
              // Each accessory carrying the same zone id among its shade targets gets its own copy
              // of the shade.
              for (Accessory accessory : targetConfiguration.accessories().values()) {
                if (accessory.targets(Modifiable.ModifiableType.SHADES).containsKey(zoneId)) {
                  final Optional<Shade> accessoryShade =
                      shadeLoader.loadAccessoryZoneShade(targetConfiguration, accessory, zone, shade.id());
                  if (accessoryShade.isPresent()) {
                    shades.add(accessoryShade.get());
                  }
                }
              }
            }
          }
          if (!shades.isEmpty()) {
            loader.factory.getShades().fillShades(shades, FillLevel.NO_OPTIONS, false);
            for (Shade defaultShade : shades) {
              if (emitter.isCancelled()) {
                break;
              }
              // Shades are stored into targetConfiguration before they are emitted; the related
              // accessories above are only emitted.
              targetConfiguration.storeDisplayedShade(defaultShade);
              emitter.onNext(defaultShade);
            }
          }
          break;
        }
        default:
          throw new IllegalArgumentException("Unsupported part type for default item loading : "
              + part.partType());
      }
      // Completion is skipped once cancelled. Errors thrown above still go to onError.
      if (!emitter.isCancelled()) {
        emitter.onComplete();
      }
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  /**
   * With populate false only the furniture, structure, styles and themes are set; populate true
   * also adds default accessories and shades. The result is always filled before it is returned.
   */
  public final Configuration buildConfiguration(
      long furnitureId,
      Optional<ParametricInformation> parametricInformation,
      final boolean populate
  ) {
    final Configuration configuration = new Configuration();
    configuration.setParametricInformation(parametricInformation);
    configuration.setFurniture(factory.getFurnitures().furnitureById(furnitureId));
    // Fails with StateException instead of returning a configuration without furniture.
    if (configuration.furniture() == null) {
      throw new StateException("Cannot find furniture");
    }
    // A structure id of zero or less skips all part loading; the configuration is still filled
    // below.
    if (configuration.furniture().getStructureId() > 0L) {
      configuration.setStructure(factory.getStructures().loadStructure(configuration.furniture()));
      // The structure is filled before its shade opacity and rotation styles are read.
      factory.getStructures().fillStructures(Lists.newArrayList(configuration.structure()), configuration.furniture().catalog());
      final Structure structure = configuration.structure();
      // Instance id -1 stands for the structure, matching the -1 base instance id used by stored
      // shade rows.
      applyStyles(
          configuration.instanceState(-1L), structure.shadeOpacityStyle(), structure.shadeRotationStyle()
      );
      final Optional<AssemblyTheme> assemblyTheme = factory.getAssemblyThemes().getAssemblyTheme(configuration);
      if (assemblyTheme.isPresent()) {
        configuration.assemblyThemeInstance().loadAtInitialization(assemblyTheme.get());
      }
      if (populate) {
        // The same configuration is passed as both arguments of loadAccessories.
        final List<Accessory> accessories = factory.getAccessories().loadAccessories(configuration, configuration);
        // Styles are applied before the accessories are stored, so every stored accessory already
        // has its instance state set.
        applyAccessoryStyles(configuration, accessories);
        for (Accessory accessory : accessories) {
          configuration.storeDisplayedAccessory(accessory);
        }
      }
      // A dressing theme is loaded only when the furniture allows shade configuration.
      if (configuration.furniture().shadeConfig().isConfigurable) {
        final Optional<Theme> dressingTheme = factory.getDressingThemes().defaultTheme(configuration);
        if (dressingTheme.isPresent()) {
          configuration.themeInstance().loadAtInitialization(dressingTheme.get());
        }
      }
      if (populate) {
        final ShadeLoader shadesLoader = factory.getShades();
        // Theme shades come first, then shades for the accessories stored above; the loader's
        // returned list is extended in place.
        final List<Shade> shades = shadesLoader.loadThemeShades(configuration);
        shades.addAll(shadesLoader.loadAccessoryShades(configuration, configuration.accessories().values()));
        for (Shade shade : shades) {
          configuration.storeDisplayedShade(shade);
        }
      }
    }

    // Filling also happens when no structure was loaded.
    fillConfigurations(Lists.newArrayList(configuration));
    return configuration;
  }

  /**
   * Restores a saved configuration. A missing furniture deletes the stored row and yields
   * Optional.absent(). A missing accessory or shade rebuilds a default configuration in its place. An
   * unparsable creation date becomes SQLDataException.
   */
  public final Optional<Configuration> loadStoredConfiguration(final long configurationId)
      throws SQLDataException {
    // Row columns are read by index: 1 furniture id, 2 creation date text, 3 to 5 translation, 6
    // to 9 rotation, 10 dressing id, 11 assembly id, 12 variant id, and 13 to 16 parametric
    // values.
    final PropertyCache pc = dao().selectConfigurations(configurationId);
    try {
      // No row means an unknown id. pc.load in finally still runs.
      if (!pc.refresh()) {
        throw new SQLDataException("No configuration matching the id : " + configurationId);
      }
      final long furnitureId = pc.getLong(1);

      // A date that cannot be parsed throws ParseException, which becomes SQLDataException at the
      // outer catch.
      final Configuration configuration =
          new Configuration(configurationId, DateUtils.parse(pc.getString(2)));
      configuration.setTransformations(new Placement(
          new FloatVector3(pc.getFloat(3), pc.getFloat(4), pc.getFloat(5)),
          new FloatQuaternion(pc.getFloat(6), pc.getFloat(7), pc.getFloat(8), pc.getFloat(9))
      ));

      final Optional<Long> dressingId = pc.findLong(10);
      Optional<Long> assemblyId = pc.findLong(11);
      final Optional<Long> variantId = pc.findLong(12);

      // Read straight from the integers map, so a missing height is null.
      final Integer height = pc.integers.get(13);
      final Float radius = pc.getNullableFloat(14);
      final Float arms = pc.getNullableFloat(15);
      final Float legs = pc.getNullableFloat(16);
      // Parametric information is kept only when all four values are present; one null drops all
      // of them.
      final boolean allSet = height != null && radius != null && arms != null && legs != null;
      final Optional<ParametricInformation> parametricInformation = allSet
          ? Optional.of(new ParametricInformation(radius, arms, legs, height))
          : Optional.<ParametricInformation>absent();

      configuration.setParametricInformation(parametricInformation);

      try {
        configuration.setFurniture(factory.getFurnitures().furnitureById(furnitureId));
        if (configuration.furniture() == null) {
          throw new MissingFurnitureException("Cannot find furniture of configuration : " + configuration.getId());
        }

        // The stored variant, which may be absent, is handed to the furniture as pending.
        configuration.furniture().setPendingVariantId(variantId);
        if (configuration.furniture().getStructureId() > 0L) {
          configuration.setStructure(factory.getStructures().loadStructure(configuration.furniture()));
          final Optional<AssemblyTheme> assemblyTheme;

          if (assemblyId.isPresent() && (!configuration.furniture().accessoryConfig().isConfigurable ||
              !configuration.furniture().accessoryConfig().useNewSystem)) {
            // The stored assembly theme is only used with the new configurable accessory system
            assemblyId = Optional.absent();
          }

          if (assemblyId.isPresent()) {
            assemblyTheme = factory.getAssemblyThemes().getAssemblyThemeFor(assemblyId.get(), configuration);
          } else {
            assemblyTheme = factory.getAssemblyThemes().getAssemblyTheme(configuration);
          }
          if (assemblyTheme.isPresent()) {
            configuration.assemblyThemeInstance().loadAtInitialization(assemblyTheme.get());
          }
          // Accessory row columns: 0 stored instance id, 1 accessory id, 2 parent instance id;
          // rows with a parent also carry 3 compatibility id, 4 and 5 internal and external target
          // ids, 6 level, 7 to 9 translation and 10 to 13 rotation.
          final PropertyCache accessoryRows = dao().selectAccessories(configuration.getId());
          try {
            final List<Accessory> accessories = Lists.newArrayList();
            final List<Accessory> createdAccessories = Lists.newArrayList();
            while (accessoryRows.refresh()) {
              Optional<Accessory> accessory;
              final long configurationAccessoryId = accessoryRows.getLong(0);
              final long accessoryId = accessoryRows.getLong(1);

              long parentInstanceId;
              Optional<Placement> transformations = Optional.absent();
              parentInstanceId = accessoryRows.getLong(2);
              // Parent instance id -2 marks an accessory loaded by id alone, with no location and
              // no stored transformations.
              if (parentInstanceId == -2) {
                accessory = factory.getAccessories().loadAccessory(configuration, accessoryId);
              } else {
                // If the accessory is linked to another accessory
                final long compatibilityId = accessoryRows.getLong(3);
                final Optional<String> internalId = accessoryRows.findString(4);
                final Optional<String> externalId = accessoryRows.findString(5);
                final long level = accessoryRows.getLong(6);
                final FloatVector3 translation = new FloatVector3(
                    accessoryRows.getFloat(7), accessoryRows.getFloat(8), accessoryRows.getFloat(9)
                );
                final FloatQuaternion rotation = new FloatQuaternion(
                    accessoryRows.getFloat(10),
                    accessoryRows.getFloat(11),
                    accessoryRows.getFloat(12),
                    accessoryRows.getFloat(13)
                );
                final PartLocation partLocation = new PartLocation(
                    level, parentInstanceId, PartTarget.fromAsList(internalId, externalId)
                );
                transformations = Optional.of(new Placement(translation, rotation));
                // An absent assembly becomes -1, both in the hash and in the compatibility.
                final long currentAssemblyId = configuration.furniture().assemblyId().or(-1L);
                // A stored id of 0 means no id was saved. The id is then rebuilt from the
                // location, so the same row yields the same id on every load.
                final long instanceHash = configurationAccessoryId == 0
                    ? computeInstanceHash(
                        parentInstanceId, internalId, level, currentAssemblyId, compatibilityId
                    )
                    : configurationAccessoryId;
                accessory = factory.getAccessories().loadAccessoryAtLocation(
                    configuration,
                    accessoryId,
                    Optional.of(instanceHash),
                    partLocation,
                    new PartCompatibility(currentAssemblyId, compatibilityId)
                );
              }

              if (accessory.isPresent()) {
                if (transformations.isPresent()) {
                  accessory.get().setTransformations(transformations.get());
                }
              } else {
                // Rows never leave accessories partly loaded: a missing accessory aborts the load
                // and the outer catch rebuilds a default configuration.
                throw new MissingPartException("Cannot find accessory for configuration id : " + configuration.getId());
              }
              accessories.add(accessory.get());
            }
            factory.getAccessories().fillConstructionData(accessories, configuration.furniture().catalog());
            // Only the accessories that moveChildren puts into createdAccessories are stored and
            // applied to the assembly theme below.
            factory.getAccessories().moveChildren(accessories, createdAccessories, -1L, 0L);
            for (Accessory accessory : createdAccessories) {
              configuration.storeDisplayedAccessory(accessory);
              configuration.assemblyThemeInstance().applyAccessory(accessory, configuration);
            }
          } finally {
            // Runs also when MissingPartException leaves the loop early.
            accessoryRows.load();
          }

          // Loading dressings
          if (configuration.furniture().shadeConfig().isConfigurable) {
            final Optional<Theme> dressingTheme;
            // The stored dressing theme is used when present; otherwise the furniture's default
            // theme is used.
            if (dressingId.isPresent()) {
              dressingTheme = factory.getDressingThemes()
                  .findTheme(dressingId.get(), configuration);
            } else {
              dressingTheme = factory.getDressingThemes().defaultTheme(configuration);
            }
            if (dressingTheme.isPresent()) {
              configuration.themeInstance().loadAtInitialization(dressingTheme.get());
            }

            // Shade row columns: 0 stored instance id, 1 shade id, 2 compatibility target id, 3
            // material ids text, 4 base instance id, 5 opaque, 6 rotated.
            final PropertyCache shadeRows = dao().selectShades(configuration.getId());
            try {
              while (shadeRows.refresh()) {
                Shade displayedShade = null;
                final long shadeId = shadeRows.getLong(1);
                // Shade id 0 leaves displayedShade null, which raises MissingPartException below.
                if (shadeId != 0L) {
                  long referentLevel = 0;
                  long baseInstanceId = shadeRows.getLong(4);
                  Optional<BigDecimal> surface;
                  // Base instance id -1 takes the structure's surface. Any other id takes the
                  // surface of the matching accessory, or none if that accessory was not restored.
                  if (baseInstanceId == -1L) {
                    surface = configuration.structure().surface();
                  } else {
                    final Optional<Accessory> referent = configuration.accessoryForInstanceId(baseInstanceId);
                    if (referent.isPresent()) {
                      surface = referent.get().surface();
                    } else {
                      surface = Optional.absent();
                    }
                    if (referent.isPresent()) {
                      // referentLevel receives the parent's level, not its id, and is used as the
                      // location level.
                      referentLevel = referent.get().relationship().location().level;
                    }
                  }
                  long shadeInstanceId = shadeRows.getLong(0);
                  // An absent dressing id becomes -1 in both the hash and the compatibility.
                  long dressingCatalogId = configuration.furniture().getDressingId()
                      .or(-1L);
                  final PartInstance shade = PartInstance.from(
                      Optional.of(shadeInstanceId == 0L
                          ? computeInstanceHash(
                              baseInstanceId,
                              Optional.absent(),
                              referentLevel,
                              dressingCatalogId,
                              shadeRows.getLong(2)
                          )
                          : shadeInstanceId),
                      new PartLocation(
                          referentLevel, baseInstanceId,
                          PartTarget.from(Zone.materialIdsFromString(shadeRows.getString(3)))
                      ),
                      new PartCompatibility(dressingCatalogId, shadeRows.getLong(2))
                  );
                  displayedShade = factory.getShades().loadShade(configuration, shadeId, shade, surface)
                      .orNull();
                }
                if (displayedShade != null) {
                  configuration.storeDisplayedShade(displayedShade);
                  // The stored opaque and rotated flags overwrite the state of the shade's parent
                  // instance, replacing what the style rules set.
                  InstanceState state = configuration.instanceState(displayedShade.relationship()
                      .location().parentId);
                  state.setOpaque(shadeRows.getBoolean(5));
                  state.setRotated(shadeRows.getBoolean(6));
                  configuration.themeInstance().applyItem(
                      ThemeItem.of(displayedShade),
                      displayedShade.relationship().compatibility().targetId
                  );
                } else {
                  throw new MissingPartException("Cannot find shade for configuration : " + configuration.getId());
                }
              }
            } finally {
              shadeRows.load();
            }
          }
        }

        return Optional.of(configuration);
      } catch (MissingFurnitureException e) {
        e.printStackTrace();
        // The configuration can't be retrieved, so we delete it.
        dao().delete(configuration.getId());
        return Optional.absent();
      } catch (MissingPartException e) {
        e.printStackTrace();
        try {
          // The rebuilt default keeps the stored parametric information, id, creation date and
          // placement, and then overwrites the stored row.
          final Configuration newConfig = loadConfiguration(furnitureId, parametricInformation);
          newConfig.setId(configuration.getId());
          newConfig.setCreationDate(configuration.getCreationDate());
          newConfig.setTransformations(configuration.transformations());
          dao().update(newConfig);
          return Optional.of(newConfig);
        } catch (Exception x) {
          x.printStackTrace();
          dao().delete(configuration.getId());
          return Optional.absent();
        }
      }
    } catch (ParseException e) {
      throw new SQLDataException(
          "Cannot retrieve the creation date for configuration " + configurationId
      );
    } finally {
      pc.load();
    }
  }

  /**
   * Returns whatever id the store's insert assigns.
   */
  public final long saveConfiguration(final Configuration configuration) {
    return dao().insert(configuration);
  }

  /**
   * Rewrites a stored configuration; one never stored (negative id) is inserted.
   */
  public final void updateConfiguration(final Configuration configuration) {
    // A negative id means the configuration was never stored.
    if (configuration.getId() < 0) {
      dao().insert(configuration);
    } else {
      dao().update(configuration);
    }
  }

  /**
   * Collects the parts of every configuration, so each kind is filled by a single loader call
   * instead of one call per configuration.
   */
  public final void fillConfigurations(final Collection<Configuration> configurations) {
    final Collection<Accessory> accessories = Lists.newArrayList();
    final Collection<Shade> shades = Lists.newArrayList();
    final Collection<Furniture> furnitures = Lists.newArrayList();
    final Collection<Structure> structures = Lists.newArrayList();
    Catalog catalog = null;
    boolean catalogConflict = false;
    for (Configuration configuration : configurations) {
      accessories.addAll(configuration.accessories().values());
      shades.addAll(configuration.shades().values());
      if (configuration.hasFurniture()) {
        furnitures.add(configuration.furniture());
      }
      if (configuration.structure() != null) {
        structures.add(configuration.structure());
      }
      // The first configuration with furniture sets the catalog. Later ones are compared by id:
      // catalogs 4 and 4 keep catalog 4, while 4 and 7 set the conflict flag and stop further
      // checks.
      if (!catalogConflict && configuration.hasFurniture()) {
        if (catalog == null) {
          catalog = configuration.furniture().catalog();
        } else if (catalog.getId() != configuration.furniture().catalog().getId()) {
          catalogConflict = true;
        }
      }
    }

    // Furnitures from different catalogs (compared by id), or no furniture at all, fall back to
    // getCatalog(false).
    if (catalogConflict || catalog == null) {
      catalog = factory.getCatalogs().getCatalog(false);
    }

    factory.getFurnitures().fillDetails(furnitures, FillLevel.ALL);
    final StructureLoader structureLoader = factory.getStructures();
    final FillLevel structureFillLevel = FillLevel.ALL;
    // Each step runs only if FillLevel.ALL enables it; documents are attached through the static
    // documents layer.
    if (structureFillLevel.fillOther) {
      DataLayerFactory.documents().attachDocuments(structures);
    }
    if (structureFillLevel.fillConstructionData) {
      structureLoader.fillStructures(structures, catalog);
    }
    factory.getAccessories().fill(accessories, catalog, FillLevel.ALL);
    factory.getShades().fillShades(shades, FillLevel.ALL, true);
  }

  /**
   * Folds the location and compatibility into a deterministic id using the hashCode pattern (x >>>
   * 32 ^ x) * 31. The int parts may wrap, but their sum stays within about 33 times 2^31, so
   * Math.abs never meets Long.MIN_VALUE and the result is never negative. Example:
   * currentAssemblyId -1 folds to (int) 0xFFFFFFFF00000000, which is 0, so with compatibilityId 2
   * the compatibilityHash is 2.
   */
  private static long computeInstanceHash(long parentInstanceId, Optional<String> internalId,
                                          Long level, long currentAssemblyId,
                                          long compatibilityId) {
    int internalHash = ((internalId == null ? 0 : internalId.hashCode())
        + (int) (parentInstanceId >>> 32 ^ parentInstanceId) * 31) * 31;
    int levelHash = (level != null ? level.hashCode() : 0) + internalHash;
    int compatibilityHash = (int) (currentAssemblyId >>> 32 ^ currentAssemblyId) * 31 + (int) compatibilityId;
    return Math.abs(compatibilityHash + 31L * levelHash);
  }

  /**
   * Each accessory's state is keyed by its relationship id, the same key that shade loading uses
   * as the parent id.
   */
  private static void applyAccessoryStyles(final Configuration configuration, final List<Accessory> accessories) {
    for (Accessory accessory : accessories) {
      InstanceState state = configuration.instanceState(accessory.relationship().id());
      applyStyles(
          state, accessory.shadeOpacityStyle(), accessory.shadeRotationStyle()
      );
    }
  }

  /**
   * ACTIVATED forces the flag on and ACTIVABLE keeps whatever the state already holds. Any other
   * style forces the flag off. A null style throws NullPointerException in the switch.
   */
  private static void applyStyles(
      final InstanceState state, final ShadeOpacityStyle opacityStyle,
      final ShadeRotationStyle rotationStyle
  ) {
    switch (opacityStyle) {
      case ACTIVATED:
        state.setOpaque(true);
        break;
      case ACTIVABLE:
        // Left unchanged
        break;
      default:
        state.setOpaque(false);
    }

    switch (rotationStyle) {
      case ACTIVATED:
        state.setRotated(true);
        break;
      case ACTIVABLE:
        // Left unchanged
        break;
      default:
        state.setRotated(false);
    }
  }

  /**
   * Checked exception for a missing stored accessory or shade; loadStoredConfiguration catches it
   * to rebuild a default configuration.
   */
  public static final class MissingPartException extends Exception {
    public MissingPartException(String message) {
      super(message);
    }
  }

  /**
   * Checked exception that loadStoredConfiguration catches to delete the stored configuration and
   * return absent.
   */
  public static final class MissingFurnitureException extends Exception {
    public MissingFurnitureException(String message) {
      super(message);
    }
  }
}
