/*
 * Reads accessories from the database into Accessory objects for a configuration and arranges them
 * into a parent-before-child tree order. Queries go through the configuration searches DAO, and
 * fromCursor turns each result row into an Accessory. fromCursor builds the accessory's
 * relationship with PartInstance.from or with PartInstance.oldAccessorySystem, depending on
 * whether the new system is enabled and a location and compatibility are known. Loaded accessories
 * are then completed by fill or fillConstructionData, which pull zones, assembly locations, male
 * locations and other data from sibling loaders of the same factory. For configurable furniture,
 * matchAccessories rebuilds the accessory tree round by round: each round loads accessories onto
 * the targets of the previous round's results, and it stops once a round finds none. Every cursor
 * opened here has load() called on it in a finally block.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.loading.BatchLoader;
import com.talrerel.osmose.core.loading.FillLevel;
import com.talrerel.osmose.core.c.d.search.ConfigurationSearches;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.callback.ListCallback;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.BaseThemeInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyMaleLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyTags;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import io.reactivex.FlowableEmitter;
import io.reactivex.internal.util.ExceptionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own beyond the inherited factory, which supplies both the DAO and the
 * sibling loaders used by fill and fillConstructionData.
 */
public final class AccessoryLoader extends DataLayer {
  public AccessoryLoader(final DataLayerFactory factory) {
    super(factory);
  }

  /**
   * Looked up again from the factory's data source on every call rather than kept in a field.
   */
  private ConfigurationSearches dao() {
    return factory.dataSource.database().configurationSearches();
  }

  /**
   * True when the query by furniture id yields at least one row; only the first refresh() result
   * is used.
   */
  public final boolean exists(final long accessoryId) {
    final PropertyCache query = dao().findByFurniture(accessoryId);
    try {
      return query.refresh();
    } finally {
      query.load();
    }
  }

  /**
   * Loads a single accessory by id with no location or compatibility, so it is always built in the
   * old-system form with level -1 and no suffix; only the first row is read, and absent is
   * returned when the query has none.
   */
  public final Optional<Accessory> loadAccessory(
      final Configuration configuration, final long accessoryId) {
    Optional<Accessory> accessory = Optional.absent();
    final PropertyCache cursor =
        dao()
            .queryAccessories(
                Optional.absent(),
                configuration,
                Optional.absent(),
                Optional.absent(),
                Optional.of(accessoryId),
                false,
                false,
                configuration.furniture().catalog().sorting().accessories);
    try {
      if (cursor.refresh()) {
        accessory =
            Optional.of(fromCursor(
                cursor,
                configuration,
                Optional.absent(),
                -1,
                Optional.absent(),
                new Accessory.AccessoryTempData(),
                false));
      }
    } finally {
      cursor.load();
    }
    return accessory;
  }

  public final Optional<Accessory> loadAccessoryAtLocation(
      final Configuration configuration,
      final long accessoryId,
      final Optional<Long> oFurnitureSuffix,
      final PartInstance.PartLocation partLocation,
      final PartInstance.PartCompatibility partCompatibility) {
    Optional<Accessory> accessory = Optional.absent();
    // Compatibility counts as known only when both ids are non-negative; for example containerId 5
    // with targetId -1 gives absent, which in turn forces useNewSystem to false.
    final Optional<PartInstance.PartCompatibility> compatibility =
        partCompatibility.containerId >= 0L && partCompatibility.targetId >= 0L
            ? Optional.of(partCompatibility)
            : Optional.absent();
    final boolean useNewSystem = isNewSystemUsable(
        configuration, Optional.of(partLocation), compatibility);
    final PropertyCache cursor =
        dao()
            .queryAccessories(
                Optional.of(accessoryId),
                configuration,
                Optional.of(partLocation),
                compatibility,
                Optional.absent(),
                false,
                useNewSystem,
                configuration.furniture().catalog().sorting().accessories);
    try {
      if (cursor.refresh()) {
        // oFurnitureSuffix becomes fromCursor's furniture position, while the level and the anchor
        // suffix come from the requested location and its first target.
        accessory =
            Optional.of(fromCursor(
                cursor,
                configuration,
                oFurnitureSuffix,
                partLocation.level,
                partLocation.firstTargetAsAnchor().suffix(),
                new Accessory.AccessoryTempData(),
                useNewSystem));
      }
    } finally {
      cursor.load();
    }
    return accessory;
  }

  /**
   * Loads all accessories attached to a configuration.
   *
   * @param realConfiguration configuration the accessories are read from
   * @param currentConfiguration configuration used for the queries and the catalog
   * @return a list of accessories
   */
  public final List<Accessory> loadAccessories(
      final Configuration realConfiguration, final Configuration currentConfiguration) {
    // The real configuration's flag picks the path, while the queries, the sorting and the catalog
    // come from the current configuration.
    final boolean useNewSystem = realConfiguration.furniture().accessoryConfig().useNewSystem;
    List<Accessory> accessories;
    if (useNewSystem) {
      accessories = loadConfigurableAccessories(realConfiguration, currentConfiguration);
    } else {
      // Old system: every accessory row of the current configuration is read into a flat list
      // first and only then ordered.
      final PropertyCache cursor =
          dao()
              .queryAccessories(
                  Optional.absent(),
                  currentConfiguration,
                  Optional.absent(),
                  Optional.absent(),
                  Optional.absent(),
                  true,
                  useNewSystem,
                  currentConfiguration.furniture().catalog().sorting().accessories);
      List<Accessory> linearList = new ArrayList<Accessory>();
      try {
        final Accessory.AccessoryTempData tempData = new Accessory.AccessoryTempData();
        final BatchLoader loader = BatchLoader.create(150);
        loader.cursor = cursor;
        // The same tempData instance is handed to the mapper for every row, and collect() gathers
        // the mapped accessories.
        loader.mapper = AccessoryFunction.create(
            this, currentConfiguration, tempData, useNewSystem);
        linearList.addAll(loader.collect());
      } finally {
        cursor.load();
      }
      // Construction data is filled on the flat list; moveChildren then starts from root id -1 at
      // level 0, so top-level accessories end up at level 1, their children at 2, and so on.
      fillConstructionData(linearList, currentConfiguration.furniture().catalog());
      accessories = new ArrayList<Accessory>();
      moveChildren(linearList, accessories, -1, 0);
    }
    return accessories;
  }

  /**
   * Reads the cursor's current row with no furniture position, level -1 and no target suffix.
   */
  static Accessory buildAccessory(
      final AccessoryLoader loader,
      final Configuration configuration,
      final Accessory.AccessoryTempData tempData,
      final boolean useNewSystem,
      final PropertyCache cursor) {
    return fromCursor(
        cursor, configuration, Optional.absent(), -1L, Optional.absent(), tempData, useNewSystem);
  }

  /**
   * Loads all accessories compatible with custom accessory.
   *
   * @param realConfiguration configuration the accessories are read from
   * @param currentConfiguration configuration used for the queries and the catalog
   * @param accessory the accessory whose related accessories are loaded
   * @return a list of accessories
   */
  public final List<Accessory> loadRelatedAccessories(
      final Configuration realConfiguration,
      final Configuration currentConfiguration,
      final Accessory accessory,
      final List<Long> ignoredTargetIds) {
    final boolean useNewSystem = realConfiguration.furniture().accessoryConfig().useNewSystem;
    List<Accessory> relatedAccessories;
    // Old system: reads every accessory of the current configuration, then moveChildren keeps only
    // those that descend from the given accessory, starting one level below it.
    if (!useNewSystem) {
      final PropertyCache cursor =
          dao()
              .queryAccessories(
                  Optional.absent(),
                  currentConfiguration,
                  Optional.absent(),
                  Optional.absent(),
                  Optional.absent(),
                  true,
                  useNewSystem,
                  currentConfiguration.furniture().catalog().sorting().accessories);
      relatedAccessories = new ArrayList<Accessory>();
      try {
        final Accessory.AccessoryTempData tempData = new Accessory.AccessoryTempData();
        final BatchLoader loader = BatchLoader.create(150);
        loader.cursor = cursor;
        loader.mapper = AccessoryShadeFunction.create(
            this, currentConfiguration, tempData, useNewSystem);
        final Collection<Accessory> relatedShades = loader.collect();
        moveChildren(
            relatedShades,
            relatedAccessories,
            accessory.relationship().id(),
            accessory.relationship().location().level);
      } finally {
        cursor.load();
      }
    } else {
      // New system: finds every location the accessory may be auto-applied to, loads the accessory
      // at each, then collects the descendants of each copy and of the original.
      final List<PartInstance> possibleLocations =
          autoApplyPartInstances(
              realConfiguration,
              accessory,
              ignoredTargetIds,
              false,
              Model.controller().enableApproximativeAccessoryMatching());
      List<Accessory> accessories = Lists.newArrayList();
      for (final PartInstance location : possibleLocations) {
        final Optional<Accessory> loaded = loadAccessoryAtLocation(
            currentConfiguration,
            accessory.id(),
            Optional.absent(),
            location.location(),
            location.compatibility());
        if (loaded.isPresent()) {
          accessories.add(loaded.get());
        }
      }
      fillConstructionData(
          accessories, realConfiguration.furniture().catalog());
      relatedAccessories = Lists.newArrayList(accessories);
      final List<Accessory> toHandle = Lists.newArrayList(accessories);
      toHandle.add(accessory);
      // Each accessory is resolved alone with useNewSystem false, so matchAccessories rebuilds the
      // children recorded under it in the real configuration; moveChildren then places those under
      // it in the result, one level below.
      for (final Accessory a : toHandle) {
        final List<Accessory> currentAccessories =
            resolveAccessories(
                realConfiguration,
                currentConfiguration,
                Lists.newArrayList(a),
                false);
        moveChildren(
            currentAccessories,
            relatedAccessories,
            a.relationship().id(),
            a.relationship().location().level);
      }
    }
    return relatedAccessories;
  }

  /**
   * Same row mapping as buildAccessory.
   */
  static Accessory readAccessory(
      final AccessoryLoader loader,
      final Configuration configuration,
      final Accessory.AccessoryTempData tempData,
      final boolean useNewSystem,
      final PropertyCache cursor) {
    return fromCursor(
        cursor, configuration, Optional.absent(), -1L, Optional.absent(), tempData, useNewSystem);
  }

  /**
   * Sort accessories by level.
   *
   * @param inputAccessories Temporary accessories list
   * @param sortedAccessories Output accessories list
   * @param parentId ID of the parent. -1 for a top level furniture.
   * @param parentLevel Level of the parent.
   */
  public final void moveChildren(
      Collection<Accessory> inputAccessories,
      Collection<Accessory> sortedAccessories,
      final long parentId,
      final long parentLevel) {
    final Iterator<Accessory> iterator = inputAccessories.iterator();
    List<Long> accessoriesIds = Lists.newArrayList();
    // Every moved accessory has its level overwritten with parentLevel + 1, whatever was stored
    // before.
    final long level = parentLevel + 1;
    while (iterator.hasNext()) {
      final Accessory accessory = iterator.next();
      // Direct children are removed from the input as they are moved, so the input must allow
      // iterator removal and each accessory is moved at most once.
      if (accessory.relationship().location().parentId == parentId) {
        accessory.relationship().overrideLocationLevelWith(level);
        sortedAccessories.add(accessory);
        iterator.remove();
        accessoriesIds.add(accessory.relationship().id());
      }
    }
    // Recursion starts only after all direct children are moved, so siblings come before any of
    // their descendants and the first child's descendants come before the second's; accessories
    // whose parent chain never reaches parentId stay in inputAccessories.
    for (final long id : accessoriesIds) {
      moveChildren(inputAccessories, sortedAccessories, id, level);
    }
  }

  public final List<Accessory> loadConfigurableAccessories(
      final Configuration realConfiguration, final Configuration currentConfiguration) {
    List<Accessory> accessories = Lists.newArrayList();
    // Returns an empty list unless the real configuration's accessory config is configurable.
    if (realConfiguration.furniture().accessoryConfig().isConfigurable) {
      List<Accessory> found = Lists.newArrayList();
      // Without a structure no base accessories are found, but accessories already stored in the
      // real configuration are still resolved below.
      if (realConfiguration.structure() != null
          && realConfiguration.furniture().accessoryConfig().isConfigurable) {
        final List<Optional<String>> anchorSuffixes = Lists.newArrayList();
        // For each accessory target of the structure that has a theme item placed on it, the item
        // is loaded at level 1 under root -1, once per anchor suffix.
        for (final AssemblyLocation l :
            realConfiguration.structure().<AssemblyLocation>allTargets(Modifiable.ModifiableType.ACCESSORIES)) {
          final Optional<BaseThemeInstance.ThemeItem> placedItem =
              realConfiguration.assemblyThemeInstance().itemOnTarget(l.id());
          if (placedItem.isPresent()) {
            // The suffix list is reused across targets and so is cleared first; it holds every
            // parametric target suffix when the configuration has parametric information and the
            // item uses incremental anchor ids, and otherwise a single absent suffix.
            anchorSuffixes.clear();
            if (realConfiguration.hasParametricInformation()
                && placedItem.get().hasIncrementalAnchorId()) {
              for (final String suffix :
                  realConfiguration.parametricInformation().suffixesForTargets()) {
                anchorSuffixes.add(Optional.of(suffix));
              }
            } else {
              anchorSuffixes.add(Optional.absent());
            }
            for (final Optional<String> suffixOpt : anchorSuffixes) {
              Optional<Accessory> accessory =
                  loadAccessoryAtLocation(
                      currentConfiguration,
                      placedItem.get().id(),
                      Optional.absent(),
                      new PartInstance.PartLocation(
                          1,
                          -1,
                          PartInstance.PartTarget.fromAsList(l.internalId(), suffixOpt)),
                      new PartInstance.PartCompatibility(
                          currentConfiguration.furniture().assemblyId().get(), l.id()));
              if (accessory.isPresent()) {
                found.add(accessory.get());
              }
            }
          }
        }
      }
      fillConstructionData(found, currentConfiguration.furniture().catalog());
      for (final Accessory sourceAccessory : found) {
        accessories.add(sourceAccessory);
      }
      // The resolve input is the found accessories followed by every accessory already stored in
      // the real configuration; the found ones are kept directly, and what resolveAccessories
      // returns is appended after them.
      final List<Accessory> copies = Lists.newArrayList(accessories);
      for (final Map.Entry<?, ? extends Accessory> entry :
          realConfiguration.accessories().entrySet()) {
        copies.add(entry.getValue());
      }
      // Passing true makes matchAccessories skip the real configuration's recorded children and
      // fill targets only from the current theme.
      final List<Accessory> displayable =
          resolveAccessories(realConfiguration, currentConfiguration, copies, true);
      accessories.addAll(displayable);
    }
    return accessories;
  }

  /**
   * Pairs each accessory with its own relationship id, the id under which its children are looked
   * up. Before that, it copies shade preferences onto the accessory from any accessory already
   * applied on the same parent with the same compatibility target id. The source accessories
   * themselves are changed.
   */
  private List<Accessory> resolveAccessories(
      final Configuration realConfiguration,
      final Configuration currentConfiguration,
      final Collection<Accessory> sourceAccessories,
      final boolean useNewSystem) {
    final Collection<Pair<Accessory, Long>> copies = Lists.newArrayListWithCapacity(sourceAccessories.size());
    for (final Accessory accessory : sourceAccessories) {
      copies.add(new Pair<Accessory, Long>(accessory, accessory.relationship().id()));
      for (final Accessory previouslyApplied :
          realConfiguration.accessoriesOnParent(accessory.relationship().location().parentId)) {
        if (previouslyApplied.relationship().compatibility().targetId
            == accessory.relationship().compatibility().targetId) {
          accessory.copyShadePreferencesFrom(previouslyApplied);
        }
      }
    }
    return matchAccessories(
        realConfiguration,
        currentConfiguration,
        copies,
        useNewSystem,
        Model.controller().enableApproximativeAccessoryMatching());
  }

  /**
   * Returns no instances unless the accessory has a parent target marked auto-apply-everywhere;
   * otherwise candidates come from the structure, as receiver -1 at level 0, and from every
   * accessory in the configuration, each with its own id and level.
   */
  public static List<PartInstance> autoApplyPartInstances(
      final Configuration configuration,
      final Accessory accessory,
      final List<Long> ignoredTargetIds,
      final boolean addFakeLevel1,
      final boolean matchApproximative) {
    final List<PartInstance> targetsForInstances = Lists.newArrayList();
    final Optional<AssemblyLocation> parentTarget = accessory.parentTarget();
    if (parentTarget.isPresent()) {
      final AssemblyLocation currentParentLocation = parentTarget.get();
      if (currentParentLocation != null && currentParentLocation.autoApplyEverywhere()) {
        targetsForInstances.addAll(partInstancesForLocations(
            accessory,
            currentParentLocation,
            configuration.structure(),
            -1,
            0,
            ignoredTargetIds,
            addFakeLevel1,
            matchApproximative));
        for (final Accessory furniture : configuration.accessories().values()) {
          targetsForInstances.addAll(partInstancesForLocations(
              accessory,
              currentParentLocation,
              furniture,
              furniture.relationship().id(),
              furniture.relationship().location().level,
              ignoredTargetIds,
              addFakeLevel1,
              matchApproximative));
        }
      }
    }
    return targetsForInstances;
  }

  private static List<PartInstance> partInstancesForLocations(
      final Accessory accessory,
      final AssemblyLocation currentParentLocation,
      final Modifiable receiver,
      final long receiverId,
      final long receiverLevel,
      final List<Long> ignoredTargetIds,
      final boolean addFakeLevel1,
      final boolean matchApproximative) {
    // The accessory currently sits on this receiver when its parent id equals receiverId; only
    // then is its current parent location dropped from the candidates, along with any location
    // whose id is in ignoredTargetIds.
    final boolean isReceiverAssembly =
        accessory.relationship().location().parentId == receiverId;
    final Collection<AssemblyLocation> receiverLocations =
        receiver.overridableTargets(Modifiable.ModifiableType.ACCESSORIES);
    if (isReceiverAssembly) {
      receiverLocations.remove(currentParentLocation);
      if (!ignoredTargetIds.isEmpty()) {
        final Iterator<AssemblyLocation> iterator = receiverLocations.iterator();
        while (iterator.hasNext()) {
          final long receiverLocationId = iterator.next().id();
          if (ignoredTargetIds.contains(receiverLocationId)) {
            iterator.remove();
          }
        }
      }
    }
    // A set, so a location found both as a best match and as a merely compatible one gives a
    // single instance.
    final Set<AssemblyLocation> detectedTargetsLocations = Sets.newHashSetWithExpectedSize(1);
    for (final AssemblyLocation targetLocation :
        accessory.bestCompatibleLocations(
            receiverLocations, Optional.of(currentParentLocation), matchApproximative)) {
      // Best matches count only when they are themselves auto-apply-everywhere locations, whereas
      // addFakeLevel1 adds every compatible location without that filter.
      if (targetLocation.autoApplyEverywhere()) {
        detectedTargetsLocations.add(targetLocation);
      }
    }
    if (addFakeLevel1) {
      detectedTargetsLocations.addAll(accessory.allCompatibleLocations(receiverLocations));
    }
    final List<PartInstance> targetInstances =
        Lists.newArrayListWithCapacity(detectedTargetsLocations.size());
    // Each instance sits one level below the receiver, e.g. level 1 for the structure (level 0, id
    // -1), with no suffix and compatibility built from the accessory configuration's assembly id
    // and the location id.
    for (final AssemblyLocation targetLocation : detectedTargetsLocations) {
      targetInstances.add(PartInstance.from(
          Optional.absent(),
          new PartInstance.PartLocation(
              1 + receiverLevel,
              receiverId,
              PartInstance.PartTarget.fromAsList(targetLocation.internalId(), Optional.absent())),
          new PartInstance.PartCompatibility(
              accessory.configuration().furniture().assemblyId().get(),
              targetLocation.id())));
    }
    return targetInstances;
  }

  /**
   * Builds one level of children per call and recurses; each pair holds an accessory and the id
   * under which its old children are recorded in the real configuration. Returns only an empty
   * list when the current configuration is not configurable.
   */
  private List<Accessory> matchAccessories(
      final Configuration realConfiguration,
      final Configuration currentConfiguration,
      final Collection<Pair<Accessory, Long>> sourceAccessories,
      final boolean useNewSystem,
      final boolean matchApproximations) {
    final List<Pair<Accessory, Long>> usableAccessories = Lists.newArrayList();
    if (currentConfiguration.furniture().accessoryConfig().isConfigurable) {
      final Set<Accessory> matchingHiddenAccessories = Sets.newHashSet();
      for (final Pair<Accessory, Long> pair : sourceAccessories) {
        matchingHiddenAccessories.clear();
        final Accessory sourceAccessory = pair.first;
        final long targetId = pair.second;
        // Every accessory target of the source starts as a free slot keyed by location id; slots
        // are removed as they are filled, so each slot takes at most one accessory per source.
        final Map<Long, AssemblyLocation> copyCandidates = Maps.newHashMap();
        for (final AssemblyLocation l :
            sourceAccessory.<AssemblyLocation>allTargets(Modifiable.ModifiableType.ACCESSORIES)) {
          copyCandidates.put(l.id(), l);
        }
        // Old children are carried over only when useNewSystem is false; with true, slots are
        // filled from the current theme alone.
        if (!useNewSystem) {
          for (final Accessory receiver : realConfiguration.accessoriesOnParent(targetId)) {
            final long receiverLocationId = receiver.relationship().compatibility().targetId;
            // A child whose slot is still free on the source is reloaded there in the current
            // configuration, one level deeper under the source and keeping its old targets; if
            // that load finds nothing, or the slot isn't free, the child is set aside for
            // approximate matching.
            if (copyCandidates.containsKey(receiverLocationId)) {
              Optional<Accessory> newSourceAccessoryOpt =
                  loadAccessoryAtLocation(
                      currentConfiguration,
                      receiver.id(),
                      Optional.absent(),
                      new PartInstance.PartLocation(
                          sourceAccessory.relationship().location().level + 1,
                          sourceAccessory.relationship().id(),
                          receiver.relationship().location().targets),
                      new PartInstance.PartCompatibility(
                          currentConfiguration.furniture().assemblyId().get(),
                          receiverLocationId));
              if (newSourceAccessoryOpt.isPresent()) {
                final Accessory newSourceAccessory = newSourceAccessoryOpt.get();
                copyCandidates.remove(receiverLocationId);
                newSourceAccessory.copyShadePreferencesFrom(receiver);
                // The pair keeps the old child's id, so the next round finds that child's own
                // children in the real configuration.
                final Pair<Accessory, Long> newPair =
                    new Pair<Accessory, Long>(
                        newSourceAccessory, receiver.relationship().id());
                usableAccessories.add(newPair);
              } else {
                matchingHiddenAccessories.add(receiver);
              }
            } else {
              matchingHiddenAccessories.add(receiver);
            }
          }
          // Each set-aside child tries only the first of its best compatible free slots; a child
          // that still cannot be loaded is left out.
          if (matchApproximations) {
            for (final Accessory notMatchingAccessory : matchingHiddenAccessories) {
              final List<AssemblyLocation> bestLocations =
                  notMatchingAccessory.bestCompatibleLocations(
                      copyCandidates.values(),
                      notMatchingAccessory.parentTarget(),
                      matchApproximations);
              if (!bestLocations.isEmpty()) {
                final AssemblyLocation newTargetLocation = bestLocations.get(0);
                final Optional<Accessory> newSourceAccessoryOpt =
                    loadAccessoryAtLocation(
                        currentConfiguration,
                        notMatchingAccessory.id(),
                        Optional.absent(),
                        new PartInstance.PartLocation(
                            sourceAccessory.relationship().location().level + 1,
                            sourceAccessory.relationship().id(),
                            notMatchingAccessory.relationship().location().targets),
                        new PartInstance.PartCompatibility(
                            currentConfiguration.furniture().assemblyId().get(),
                            newTargetLocation.id()));
                if (newSourceAccessoryOpt.isPresent()) {
                  copyCandidates.remove(newTargetLocation.id());
                  newSourceAccessoryOpt.get().copyShadePreferencesFrom(notMatchingAccessory);
                  final Pair<Accessory, Long> newPair =
                      new Pair<Accessory, Long>(
                          newSourceAccessoryOpt.get(),
                          notMatchingAccessory.relationship().id());
                  usableAccessories.add(newPair);
                }
              }
            }
          }
        }
        // Slots still free after carrying over children get the item the current theme places on
        // them, if any; those accessories pair with their own new relationship id.
        for (final AssemblyLocation caratLocation : copyCandidates.values()) {
          final Optional<Long> caratLocationTargetId =
              currentConfiguration.assemblyThemeInstance().itemIdOnTarget(caratLocation.id());
          if (caratLocationTargetId.isPresent()) {
            final Optional<Accessory> caratFurniture =
                loadAccessoryAtLocation(
                    currentConfiguration,
                    caratLocationTargetId.get(),
                    Optional.absent(),
                    new PartInstance.PartLocation(
                        sourceAccessory.relationship().location().level + 1,
                        sourceAccessory.relationship().id(),
                        PartInstance.PartTarget.fromAsList(
                            caratLocation.internalId(), Optional.absent())),
                    new PartInstance.PartCompatibility(
                        currentConfiguration.furniture().assemblyId().get(),
                        caratLocation.id()));
            if (caratFurniture.isPresent()) {
              final Pair<Accessory, Long> newPair =
                  new Pair<Accessory, Long>(
                      caratFurniture.get(), caratFurniture.get().relationship().id());
              usableAccessories.add(newPair);
            }
          }
        }
      }
    }
    // Every accessory of this round is recorded as displayed, then its construction data is filled
    // and the next round runs on this round's pairs. Recursion stops once a round yields no pairs.
    // Each round's results follow the previous round's in the list.
    final List<Accessory> accessories = Lists.newArrayListWithCapacity(usableAccessories.size());
    for (final Pair<Accessory, Long> pair : usableAccessories) {
      accessories.add(pair.first);
      currentConfiguration.storeDisplayedAccessory(pair.first);
    }
    if (!usableAccessories.isEmpty()) {
      fillConstructionData(accessories, realConfiguration.furniture().catalog());
      accessories.addAll(matchAccessories(
          realConfiguration,
          currentConfiguration,
          usableAccessories,
          useNewSystem,
          matchApproximations));
    }
    return accessories;
  }

  /**
   * Static bridge that streams results to the emitter with every fill step enabled.
   */
  public static void emitAccessoriesAtLocation(
      final AccessoryLoader loader,
      final Configuration configuration,
      final PartInstance.PartLocation location,
      final PartInstance.PartCompatibility compatibility,
      final FlowableEmitter<? super Accessory> emitter) {
    loader.loadAccessoriesAtLocation(
        configuration, location, compatibility, FillLevel.ALL, Optional.of(emitter));
  }

  /**
   * Returns the accessories as a list, with no emitter.
   */
  public final List<Accessory> loadAccessoriesAtLocation(
      final Configuration configuration,
      final PartInstance.PartLocation location,
      final PartInstance.PartCompatibility compatibility,
      final FillLevel fillLevel) {
    return loadAccessoriesAtLocation(
        configuration, location, compatibility, fillLevel, Optional.absent());
  }

  /**
   * Results go either to the emitter or to the returned list, never both. Any exception ends
   * loading: it is handed to the emitter if there is one, and otherwise it is thrown to the caller.
   */
  private List<Accessory> loadAccessoriesAtLocation(
      final Configuration configuration,
      final PartInstance.PartLocation location,
      final PartInstance.PartCompatibility compatibility,
      final FillLevel fillLevel,
      final Optional<FlowableEmitter<? super Accessory>> callbackOpt) {
    List<Accessory> accessories = Lists.newArrayList();
    // Location and compatibility are always given here, so only the configuration's flag decides
    // useNewSystem.
    final boolean useNewSystem = isNewSystemUsable(
        configuration, Optional.of(location), Optional.of(compatibility));
    final PropertyCache cursor =
        dao()
            .queryAccessories(
                Optional.absent(),
                configuration,
                Optional.of(location),
                Optional.of(compatibility),
                Optional.absent(),
                false,
                useNewSystem,
                configuration.furniture().catalog().sorting().accessories);
    try {
      final Accessory.AccessoryTempData tempData = new Accessory.AccessoryTempData();
      final Catalog catalog = configuration.furniture().catalog();
      final BatchLoader loader = BatchLoader.create(150);
      // Each batch the loader hands over is filled to the requested fill level.
      loader.batchConsumer = (ListCallback<List>) list -> fill(list, catalog, fillLevel);
      loader.cursor = cursor;
      loader.mapper = AccessoryLocationFunction.create(
          this, configuration, location, tempData, useNewSystem);
      if (callbackOpt.isPresent()) {
        // Results go to the emitter; the returned list stays empty
        loader.sink = callbackOpt.get();
        loader.collect();
      } else {
        accessories = loader.collect();
      }
      // onComplete is skipped once the subscriber has cancelled.
      if (callbackOpt.isPresent() && !callbackOpt.get().isCancelled()) {
        callbackOpt.get().onComplete();
      }
    } catch (final Exception e) {
      if (callbackOpt.isPresent()) {
        callbackOpt.get().onError(e);
      } else {
        // Without an emitter the exception is rethrown unchecked through wrapOrThrow.
        throw ExceptionHelper.wrapOrThrow(e);
      }
    } finally {
      cursor.load();
    }
    return accessories;
  }

  /**
   * Reads the current row with the location's level and its first target's suffix, and no
   * furniture position.
   */
  static Accessory readAccessoriesAtLocation(
      final AccessoryLoader loader,
      final Configuration configuration,
      final PartInstance.PartLocation location,
      final Accessory.AccessoryTempData tempData,
      final boolean useNewSystem,
      final PropertyCache cursor) {
    return fromCursor(
        cursor,
        configuration,
        Optional.absent(),
        location.level,
        location.firstTargetAsAnchor().suffix(),
        tempData,
        useNewSystem);
  }

  /**
   * Maps one row by fixed column positions: 0 to 23 fill tempData, 24 is the target id, 25 goes
   * into the compatibility or the old-system relationship, and 26 is the target's internal id. The
   * column order must match what the accessory queries select. The same tempData is passed for
   * each row of a batch, and these fields are overwritten every time before the Accessory is
   * built.
   */
  static Accessory fromCursor(
      final PropertyCache c,
      final Configuration configuration,
      final Optional<Long> oFurniturePosition,
      final long currentFurniturePositionLevel,
      final Optional<String> targetSuffix,
      final Accessory.AccessoryTempData tempData,
      final boolean useNewSystem) {
    tempData.id = c.getLong(0);
    tempData.name = c.getString(1);
    tempData.description = c.getString(2);
    tempData.categoriesAsString = c.findString(3);
    tempData.price = c.findNonZeroBigDecimal(4);
    tempData.ecotax = c.findBigDecimal(5);
    tempData.catalogId = c.getLong(6);
    tempData.reference = c.getString(7);
    tempData.surface = c.getBigDecimal(8);
    tempData.shadeOpacityStyle = ShadeOpacityStyle.fromValue(c.getString(9));
    tempData.shadeRotationStyle = ShadeRotationStyle.fromValue(c.getString(10));
    tempData.hasIncrementalAnchorId = c.getBoolean(11);
    tempData.x = c.getBigDecimal(12);
    tempData.y = c.getBigDecimal(13);
    tempData.z = c.getBigDecimal(14);
    tempData.volumeCheckerTempData.sizeX = c.getBigDecimal(15);
    tempData.volumeCheckerTempData.sizeY = c.getBigDecimal(16);
    tempData.volumeCheckerTempData.sizeZ = c.getBigDecimal(17);
    tempData.volumeCheckerTempData.offsetX = c.getBigDecimal(18);
    tempData.volumeCheckerTempData.offsetY = c.getBigDecimal(19);
    tempData.volumeCheckerTempData.offsetZ = c.getBigDecimal(20);
    tempData.position = c.getLong(21);
    tempData.isEcolixFurniture = c.getBoolean(22);
    tempData.family = c.findString(23);
    final long targetId = c.getLong(24);
    final long targetLevel = c.getLong(25);
    final Optional<String> targetInternalId = c.findString(26);
    // With the new system, column 25 becomes the compatibility target next to the furniture's
    // assembly id and the given position is kept; otherwise column 25 is passed to
    // oldAccessorySystem and the position is not used.
    if (useNewSystem) {
      tempData.relationship =
          PartInstance.from(
              oFurniturePosition,
              new PartInstance.PartLocation(
                  currentFurniturePositionLevel,
                  targetId,
                  PartInstance.PartTarget.fromAsList(targetInternalId, targetSuffix)),
              new PartInstance.PartCompatibility(
                  configuration.furniture().assemblyId().get(), targetLevel));
    } else {
      tempData.relationship =
          PartInstance.oldAccessorySystem(
              targetLevel,
              new PartInstance.PartLocation(
                  currentFurniturePositionLevel,
                  targetId,
                  PartInstance.PartTarget.fromAsList(targetInternalId, targetSuffix)));
    }
    final Accessory accessory = new Accessory(tempData);
    // Each accessory is linked to the configuration it was read for before it is returned.
    accessory.linkTo(configuration);
    return accessory;
  }

  /**
   * The three fill-level flags act independently, and the steps run in this order: documents,
   * option references and ecolix options, then construction data, then options.
   */
  public final void fill(
      final Collection<Accessory> accessories,
      final Catalog catalog,
      final FillLevel fillLevel) {
    if (fillLevel.fillOther) {
      factory.getDocuments().attachDocuments(accessories);
      factory.getOptionItems().linkReferences(OptionableLinker.OptionableType.ACCESSORY, accessories);
      factory.getEcolixOptions().attachOptions(accessories);
    }
    if (fillLevel.fillConstructionData) {
      fillConstructionData(accessories, catalog);
    }
    if (fillLevel.fillOptions) {
      factory.getOptions().loadOptions(accessories);
    }
  }

  public final void fillConstructionData(
      final Collection<Accessory> accessories, final Catalog catalog) {
    // Zones and assembly locations are loaded first; only accessories still without male locations
    // afterwards are looked up below.
    factory.getZones().loadZones(accessories, catalog);
    factory.getAssemblyLocations().loadAssemblyLocations(accessories, catalog);
    final DataLayer assemblyLocationsLoader = factory.getAssemblyLocations();
    Map<Long, List<Accessory>> assemblyAccessories = Maps.newHashMapWithExpectedSize(accessories.size());
    for (final Accessory accessory : accessories) {
      // Accessories are grouped by the second value of their fileable info, so one query row
      // reaches every accessory sharing that id.
      if (accessory.getMaleLocations().isEmpty()) {
        final long fileableId = accessory.getFileableInfo().second;
        List<Accessory> accessoriesWithoutLocations = assemblyAccessories.get(fileableId);
        if (accessoriesWithoutLocations == null) {
          accessoriesWithoutLocations = Lists.newArrayList();
          assemblyAccessories.put(fileableId, accessoriesWithoutLocations);
        }
        accessoriesWithoutLocations.add(accessory);
      }
    }
    // No query runs when the collection is empty or every accessory already has male locations.
    if (!assemblyAccessories.isEmpty()) {
      final PropertyCache cursor =
          assemblyLocationsLoader.factory.dataSource.database().fileableSearches().buildMaleLocationsQuery(FileableType.FILEABLE_TYPE_ACCESSORY, assemblyAccessories.keySet());
      try {
        while (cursor.refresh()) {
          // Column 2 is the fileable id, and rows whose id isn't in the map are skipped; the same
          // AssemblyMaleLocation, built from columns 0 and 1, is added to every accessory of the
          // group.
          final List<Accessory> locationAccessories = assemblyAccessories.get(cursor.getLong(2));
          if (locationAccessories != null) {
            final AssemblyMaleLocation location =
                new AssemblyMaleLocation(
                    cursor.getLong(0), AssemblyTags.tagsFromString(cursor.getString(1)));
            for (final Accessory accessory : locationAccessories) {
              accessory.getMaleLocations().add(location);
            }
          }
        }
      } finally {
        cursor.load();
      }
    }
  }

  /**
   * True only when the configuration enables the new system and both a location and a
   * compatibility are given.
   */
  private static boolean isNewSystemUsable(
      final Configuration configuration,
      final Optional<PartInstance.PartLocation> partLocation,
      final Optional<PartInstance.PartCompatibility> compatibility) {
    return configuration.furniture().accessoryConfig().useNewSystem
        && partLocation.isPresent()
        && compatibility.isPresent();
  }
}
