/*
 * Builds a Structure from the single database row selected by a furniture's structure id. A
 * separate call then attaches zones and assembly locations to structures through the factory's
 * ZoneLoader and AssemblyLocationLoader. loadStructure returns null when the query yields no row.
 */
package com.talrerel.osmose.core.loaders;

import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Structure;

import java.util.Collection;

/** Loader of structures. */
public final class StructureLoader extends DataLayer {

  /** Constructor. */
  public StructureLoader(final DataLayerFactory factory) {
    super(factory);
  }

  /** Loads the {@link Furniture} {@link Structure}. */
  public Structure loadStructure(final Furniture furniture) {
    // Stays null unless the cursor yields a row, and that null is what callers receive.
    Structure structure = null;
    final PropertyCache cursor =
        factory
            .dataSource
            .database()
            .longSearches()
            .selectStructure(furniture.getStructureId());
    try {
      // Only the first row is read; any further rows are ignored.
      if (cursor.refresh()) {
        final Structure.StructureTempData data = new Structure.StructureTempData();
        data.id = cursor.getLong(0);
        data.name = cursor.getString(1);
        data.price = cursor.getBigDecimal(2);
        data.catalogId = cursor.getInt(3);
        data.reference = cursor.getString(4);
        data.surface = cursor.getBigDecimal(5);
        final String opacityStyle = cursor.getString(6);
        // A null or empty style string means DEACTIVATED; any other string is parsed by fromValue.
        // The rotation style below follows the same rule.
        if (opacityStyle == null || opacityStyle.isEmpty()) {
          data.shadeOpacityStyle = ShadeOpacityStyle.DEACTIVATED;
        } else {
          data.shadeOpacityStyle = ShadeOpacityStyle.fromValue(opacityStyle);
        }
        final String rotationStyle = cursor.getString(7);
        if (rotationStyle == null || rotationStyle.isEmpty()) {
          data.shadeRotationStyle = ShadeRotationStyle.DEACTIVATED;
        } else {
          data.shadeRotationStyle = ShadeRotationStyle.fromValue(rotationStyle);
        }
        data.isRoom = cursor.getBoolean(8);
        // Column 9 is an integer flag that Structure.supportFromDBFlag turns into the support
        // value.
        data.support = Structure.supportFromDBFlag(cursor.getInt(9));
        data.transformations = cursor.getInt(10);
        data.isShelf = cursor.getBoolean(11);
        data.needsShelf = cursor.getBoolean(12);
        structure = new Structure(data);
      }
    } finally {
      // Runs on every exit, including when reading a column or parsing a style throws.
      cursor.load();
    }
    return structure;
  }

  /** Loads the zones and assembly locations of the structures. */
  public void fillStructures(final Collection<Structure> structures, final Catalog catalog) {
    factory.getZones().loadZones(structures, catalog);
    // Zones are loaded before assembly locations; both receive the same structures and catalog.
    factory.getAssemblyLocations().loadAssemblyLocations(structures, catalog);
  }
}
