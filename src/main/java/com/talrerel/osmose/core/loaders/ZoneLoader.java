/*
 * Loads zones for a set of structures or accessories by filling an OverrideLoader.Context and
 * passing it to OverrideLoader.applyOverrides. The context supplies the zone query, sorted by the
 * catalog's zone order, and the query for zone ids by dressing. It also supplies a reader that
 * builds a Zone from columns 0 to 7, plus readers for the parent and container ids in columns 9
 * and 8. Override maps are cached, up to 50 entries, across calls and dropped on reload.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loading.OverrideLoader;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Zone;

import java.util.Collection;
import java.util.Map;

public final class ZoneLoader extends DataLayer {

  /** Cache overrides for the structure or accessories. */
  private final Cache<Long, Map<Long, Long>> cache = CacheBuilder.newBuilder().maximumSize(50L).build();

  public ZoneLoader(final DataLayerFactory factory) {
    super(factory);
  }

  @Override
  public void load() {
    super.load();
    // Every reload also empties the override cache.
    cache.invalidateAll();
  }

  public void loadZones(
      final Collection<? extends Modifiable> structuresOrAccessories, final Catalog catalog) {
    // One temp object is reused for all rows; each read overwrites its fields before a new Zone is
    // built.
    final Zone.ZoneTempData data = new Zone.ZoneTempData();
    final OverrideLoader.Context context = new OverrideLoader.Context();
    context.overrideCache = cache;
    context.modifiables = structuresOrAccessories;
    context.catalog = catalog;
    context.modifiableType = Modifiable.ModifiableType.SHADES;
    context.fileableQuery =
        (modifiableType, modifiables, catalogSet) ->
            factory
                .dataSource
                .database()
                .documentSearches()
                .selectZonesFor(
                    modifiableType,
                    modifiables,
                    catalogSet,
                    catalog.sorting().zones);
    context.overrideQuery =
        (filteredModifiables) ->
            factory
                .dataSource
                .database()
                .documentSearches()
                .selectZoneIdsByDressings(filteredModifiables);
    context.targetReader =
        (cursor, zoneCatalog) -> {
          data.id = cursor.getLong(0);
          data.name = cursor.getString(1);
          data.guidance = cursor.findString(2);

          // Material ids arrive as one string in column 3 and are parsed by
          // Zone.materialIdsFromString.
          data.materialIds = Zone.materialIdsFromString(cursor.getString(3));
          data.position = cursor.getLong(4);
          data.overridable = cursor.getBoolean(5);
          data.filterable = cursor.getBoolean(6);
          data.autoApplyEverywhere = cursor.getBoolean(7);
          // Stores the catalog that OverrideLoader hands in for this row.
          data.catalog = zoneCatalog;
          return new Zone(data);
        };
    context.fileableIdReader = ZoneParentIdFunction.instance();
    context.containerIdReader = ZoneIdFunction.instance();
    OverrideLoader.applyOverrides(context);
  }
}
