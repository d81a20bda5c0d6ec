/*
 * Loads assembly locations for a set of structures or accessories by filling an
 * OverrideLoader.Context and handing it to OverrideLoader.applyOverrides. The context carries two
 * query builders: one for the location rows, sorted by the catalog's assemblyLocations order, and
 * one for the link rows. It also carries readers that turn a row into an AssemblyLocation and that
 * pull its parent and container ids from columns 18 and 17. An override cache of at most 50
 * entries lives across calls and is emptied whenever the layer reloads.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loading.OverrideLoader;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyTags;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.util.Collection;
import java.util.Map;

public final class AssemblyLocationLoader extends DataLayer {

  /** Cache overrides for the structure or accessories. */
  private final Cache<Long, Map<Long, Long>> cache = CacheBuilder.newBuilder().maximumSize(50L).build();

  public AssemblyLocationLoader(final DataLayerFactory factory) {
    super(factory);
  }

  @Override
  public void load() {
    super.load();
    // Reloading empties the override cache, so maps cached from earlier data are not kept past it.
    cache.invalidateAll();
  }

  public void loadAssemblyLocations(
      final Collection<? extends Modifiable> structuresOrAccessories, final Catalog catalog) {
    // A single temp object serves every row: the reader overwrites its fields and builds a new
    // AssemblyLocation from it each time.
    final AssemblyLocation.LocationTempData data = new AssemblyLocation.LocationTempData();
    final OverrideLoader.Context context =
        new OverrideLoader.Context();
    context.overrideCache = cache;
    context.modifiables = structuresOrAccessories;
    context.catalog = catalog;
    context.modifiableType = Modifiable.ModifiableType.ACCESSORIES;
    // Sorting comes from this method's catalog argument, while the catalog set is supplied by
    // OverrideLoader.
    context.fileableQuery =
        (modifiableType, modifiables, catalogSet) ->
            factory
                .dataSource
                .database()
                .fileableSearches()
                .buildLocationsQuery(
                    modifiableType,
                    modifiables,
                    catalogSet,
                    catalog.sorting().assemblyLocations);
    context.overrideQuery =
        (filteredModifiables) ->
            factory
                .dataSource
                .database()
                .fileableSearches()
                .buildLinkQuery(filteredModifiables);
    context.targetReader =
        (cursor, locationCatalog) -> {
          data.id = cursor.getLong(0);
          // Column 1 is read but not used
          cursor.getNullableString(1);
          data.name = cursor.getString(2);
          data.guidance = cursor.findString(3);
          data.zonesGuidance = cursor.findString(4);
          data.locationTab = cursor.findString(5);
          data.zonesTab = cursor.findString(6);
          data.internalId = cursor.getString(7);
          data.tags = AssemblyTags.tagsFromString(cursor.getString(8));
          data.position = cursor.getLong(9);
          data.overridable = cursor.getBoolean(10);
          data.filterable = cursor.getBoolean(11);
          data.autoApplyEverywhere = cursor.getBoolean(12);
          data.autoAddOnTheme = cursor.getBoolean(13);
          data.removable = cursor.getBoolean(14);
          data.rotatable = cursor.getBoolean(15);
          data.allowParentRotation = cursor.getBoolean(16);
          // The catalog handed to the reader for this row, not the method argument, is stored on
          // the location.
          data.catalog = locationCatalog;
          return new AssemblyLocation(data);
        };
    context.fileableIdReader = LocationParentIdFunction.instance();
    context.containerIdReader = LocationIdFunction.instance();
    OverrideLoader.applyOverrides(context);
  }
}
