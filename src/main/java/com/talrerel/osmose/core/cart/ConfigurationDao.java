/*
 * Stores furniture configurations in three SQL tables: one parent row per configuration, plus
 * accessory and shade child rows that point to it through configuration_id. Both insert and update
 * build the parent row with toRow and the child rows with addChildRows. Insert must write the
 * parent first to get the generated id that the children need. Update deletes the existing
 * children and writes them again. The select methods read each table back for one id, and delete
 * removes the parent row inside a transaction; the child tables declare ON DELETE CASCADE on that
 * reference.
 */
package com.talrerel.osmose.core.cart;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.store.ConfigurationStore;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.database.schema.tags.FurnitureConfigurationIndexes.AccessoryIndexes;
import com.talrerel.osmose.core.database.schema.tags.FurnitureConfigurationIndexes.FurnitureConfigIndexes;
import com.talrerel.osmose.core.database.schema.tags.FurnitureConfigurationIndexes.ShadeIndexes;
import com.talrerel.osmose.core.sync.CursorReader.DataType;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.geometry.Placement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public final class ConfigurationDao extends BaseDao implements ConfigurationStore {
   /**
    * Package-private; the database manager and data layer type are handed unchanged to BaseDao.
    */
   ConfigurationDao(DatabaseManager database, DataLayerFactory.DataLayerType dataSource) {
      super(database, dataSource);
   }

   @Override
   final void createTable() {
      // The column order here is the order selectConfigurations depends on, because it selects
      // every column and lists 17 types by position: _id, furniture_id, created_at, three position
      // floats, four rotation floats, three ids, param_count, then three param floats.
      this.database.database.execute("CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY,furniture_id INTEGER,created_at DATETIME NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL,theme_id INTEGER,assembly_theme_id INTEGER,variant_id INTEGER,param_count INTEGER,param_depth INTEGER,param_height INTEGER,param_width INTEGER )");
      this.database.database.execute(FurnitureConfigIndexes.furnitureConfigIndex);
      // Accessory rows keep their own copy of a placement, so each accessory can be positioned
      // independently of the parent configuration.
      this.database.database.execute("CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER,location_id INTEGER,location_internal_id TEXT,location_internal_id_suffix TEXT,level INTEGER,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
      this.database.database.execute(AccessoryIndexes.accessoryConfigurationIndex);
      this.database.database.execute("CREATE TABLE furniture_configuration_shade (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,shade_id INTEGER,zone_id INTEGER,material_ids TEXT,parent_id INTEGER,opaque INTEGER,rotated INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
      this.database.database.execute(ShadeIndexes.shadeConfigurationIndex);
   }

   @Override
   final void dropTable() {
      TableUtils.dropTable(this.database.database, "furniture_configuration", true);
      TableUtils.dropTable(this.database.database, "furniture_configuration_accessory", true);
      TableUtils.dropTable(this.database.database, "furniture_configuration_shade", true);
   }

   @Override
   public final long insert(Configuration config) {
      // The parent row is inserted in its own insertAll call because the child rows cannot be
      // built until its generated id is known.
      List<TypedValues> rows = new ArrayList<TypedValues>(1);
      List<TableRows> tables = new ArrayList<TableRows>(1);
      rows.add(toRow(config, true));
      tables.add(new TableRows("furniture_configuration", rows));
      // insertAll returns one result per inserted row; with a single parent row, element 0 is the
      // new _id.
      long configurationId = (long)this.database.database.insertAll(tables).get(0);
      // The generated id is stored on the configuration so a later update can find the row; update
      // rejects ids below zero.
      config.setId(configurationId);
      List<TableRows> childs = new ArrayList<TableRows>(2);
      // Accessory and shade rows are added in one batch, and each table is included even when it
      // has no rows.
      addChildRows(childs, config, configurationId);
      this.database.database.insertAll(childs);
      return configurationId;
   }

   @Override
   public final void update(Configuration config) {
      // An id below zero marks a configuration that has no stored row yet, so there would be
      // nothing to match in the where clause.
      if (config.getId() < 0L) {
         throw new IllegalArgumentException("Cannot update a configuration without knowing its id");
      } else {
         long id = config.getId();
         // Children are replaced rather than matched one by one. Deleting before reinserting means
         // removed accessories or shades vanish and kept ones are not duplicated.
         this.database.database.delete("furniture_configuration_accessory", QueryBuilder.whereEqualsClause("furniture_configuration_accessory", "configuration_id", id));
         this.database.database.delete("furniture_configuration_shade", QueryBuilder.whereEqualsClause("furniture_configuration_shade", "configuration_id", id));
         List<TypedValues> rows = new ArrayList<TypedValues>(1);
         List<TableRows> tables = new ArrayList<TableRows>(1);
         // created_at is left out, so the update keeps the timestamp written at insert time.
         rows.add(toRow(config, false));
         tables.add(new TableRows("furniture_configuration", rows));
         this.database.database.update(tables, QueryBuilder.whereEqualsClause("furniture_configuration", "_id", config.getId()));
         List<TableRows> childs = new ArrayList<TableRows>(2);
         addChildRows(childs, config, config.getId());
         this.database.database.insertAll(childs);
      }
   }

   /**
    * Builds the parent row. includeCreated is true only on insert; created_at is NOT NULL and is
    * set just once.
    */
   private static TypedValues toRow(final Configuration config, boolean includeCreated) {
      TypedValues content = new TypedValues();
      content.putLong("furniture_id", config.furniture().id());
      if (includeCreated) {
         content.putString("created_at", DateUtils.now());
      }

      Placement transformations = config.transformations();
      content.putFloat("position_x", transformations.position.x);
      content.putFloat("position_y", transformations.position.y);
      content.putFloat("position_z", transformations.position.z);
      content.putFloat("rotation_x", transformations.rotation.x);
      content.putFloat("rotation_y", transformations.rotation.y);
      content.putFloat("rotation_z", transformations.rotation.z);
      content.putFloat("rotation_w", transformations.rotation.w);
      Optional<Theme> theme = config.themeInstance().lastLoadedTheme();
      // Stores the id of the last loaded theme; the conditional passes null when no theme has been
      // loaded. The assembly theme and the variant follow the same pattern.
      content.putLong("theme_id", theme.isPresent() ? theme.get().id() : null);
      Optional<AssemblyTheme> assemblyTheme = config.assemblyThemeInstance().lastLoadedTheme();
      content.putLong("assembly_theme_id", assemblyTheme.isPresent() ? assemblyTheme.get().id() : null);
      content.putLong("variant_id", config.furniture().currentVariant().isPresent() ? config.furniture().currentVariant().get().id() : null);
      // Wrapping the information in Optional once means the four param columns all depend on the
      // same hasParametricInformation check.
      Optional<ParametricInformation> parametric = config.hasParametricInformation() ? Optional.of(config.parametricInformation()) : Optional.absent();
      content.putInteger("param_count", parametric.isPresent() ? parametric.get().doorPanelCount : null);
      content.putFloat("param_depth", parametric.isPresent() ? parametric.get().depth : null);
      content.putFloat("param_height", parametric.isPresent() ? parametric.get().height : null);
      content.putFloat("param_width", parametric.isPresent() ? parametric.get().width : null);
      return content;
   }

   /**
    * Appends two TableRows to compositions, accessories first and then shades, each row carrying
    * configurationId as its link to the parent.
    */
   private static void addChildRows(Collection<TableRows> compositions, final Configuration config, long configurationId) {
      List<TypedValues> rows = new ArrayList<TypedValues>(2);
      Iterator<Entry<PartInstance, Accessory>> iterator = config.accessories().entrySet().iterator();

      while(iterator.hasNext()) {
         Entry<PartInstance, Accessory> entry = iterator.next();
         TypedValues line = new TypedValues();
         line.putLong("relationship_id", entry.getValue().relationship().id());
         line.putLong("configuration_id", configurationId);
         line.putLong("parent_id", entry.getValue().relationship().location().parentId);
         line.putLong("accessory_id", entry.getValue().id());
         line.putLong("location_id", entry.getValue().relationship().compatibility().targetId);
         // The anchor comes from the first location target. Its compatibility target and optional
         // suffix are stored as text, and the suffix is stored as null when absent.
         PartInstance.PartTarget anchor = entry.getValue().relationship().location().firstTargetAsAnchor();
         line.putString("location_internal_id", anchor.targetForCompatibility());
         line.putString("location_internal_id_suffix", anchor.suffix().orNull());
         line.putLong("level", entry.getValue().relationship().location().level);
         Placement transformations = entry.getValue().transformations();
         line.putFloat("position_x", transformations.position.x);
         line.putFloat("position_y", transformations.position.y);
         line.putFloat("position_z", transformations.position.z);
         line.putFloat("rotation_x", transformations.rotation.x);
         line.putFloat("rotation_y", transformations.rotation.y);
         line.putFloat("rotation_z", transformations.rotation.z);
         line.putFloat("rotation_w", transformations.rotation.w);
         rows.add(line);
      }

      compositions.add(new TableRows("furniture_configuration_accessory", rows));
      // A new list is needed because the previous one now belongs to the accessory TableRows
      // already added.
      rows = new ArrayList<TypedValues>(2);
      Iterator<Entry<PartInstance, Shade>> shadeIterator = config.shades().entrySet().iterator();

      while(shadeIterator.hasNext()) {
         Entry<PartInstance, Shade> entry = shadeIterator.next();
         TypedValues line = new TypedValues();
         // The instance state is looked up by the parent id from the map key's location. The
         // parent_id column below is taken from the shade's relationship location instead.
         InstanceState instanceState = config.instanceState(entry.getKey().location().parentId);
         line.putLong("relationship_id", entry.getValue().relationship().id());
         line.putLong("configuration_id", configurationId);
         line.putLong("shade_id", entry.getValue().id());
         line.putLong("zone_id", entry.getValue().relationship().compatibility().targetId);
         // The zone's 3D material targets are flattened into a single text column by
         // Zone.materialIdsToString.
         line.putString("material_ids", Zone.materialIdsToString(entry.getValue().relationship().location().targetsFor3D));
         line.putLong("parent_id", entry.getValue().relationship().location().parentId);
         // The opaque and rotated flags are stored as booleans and read back as BOOLEAN by
         // selectShades.
         line.putBoolean("opaque", instanceState.isOpaque());
         line.putBoolean("rotated", instanceState.isRotated());
         rows.add(line);
      }

      compositions.add(new TableRows("furniture_configuration_shade", rows));
   }

   @Override
   public final PropertyCache selectConfigurations(long id) {
      // Selects all columns of one configuration row. The types must follow the createTable column
      // order, so adding a column there requires a matching DataType here.
      QueryBuilder builder = QueryBuilder.create(100).select("furniture_configuration", true, new String[0]).from(new String[]{"furniture_configuration"}).where("furniture_configuration", "_id", id);
      return this.database.database.query(builder.toString(), DataType.LONG, DataType.LONG, DataType.STRING, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT, DataType.LONG, DataType.LONG, DataType.LONG, DataType.INT, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT);
   }

   @Override
   public final PropertyCache selectAccessories(long id) {
      // Fourteen columns are named explicitly, _id and configuration_id excluded, and the 14 types
      // match them in order: four ids, two strings, level, then seven floats.
      QueryBuilder builder = QueryBuilder.create(150).select("furniture_configuration_accessory", true, new String[]{"relationship_id", "accessory_id", "parent_id", "location_id", "location_internal_id", "location_internal_id_suffix", "level", "position_x", "position_y", "position_z", "rotation_x", "rotation_y", "rotation_z", "rotation_w"}).from(new String[]{"furniture_configuration_accessory"}).where("furniture_configuration_accessory", "configuration_id", id);
      return this.database.database.query(builder.toString(), DataType.LONG, DataType.LONG, DataType.LONG, DataType.LONG, DataType.STRING, DataType.STRING, DataType.LONG, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT, DataType.FLOAT);
   }

   @Override
   public final PropertyCache selectShades(long id) {
      // The seven types match relationship_id, shade_id, zone_id, material_ids, parent_id, opaque
      // and rotated, in that order.
      QueryBuilder builder = QueryBuilder.create(250).select("furniture_configuration_shade", true, new String[]{"relationship_id", "shade_id", "zone_id", "material_ids", "parent_id", "opaque", "rotated"}).from(new String[]{"furniture_configuration_shade"}).where("furniture_configuration_shade", "configuration_id", id);
      return this.database.database.query(builder.toString(), DataType.LONG, DataType.LONG, DataType.LONG, DataType.STRING, DataType.LONG, DataType.BOOLEAN, DataType.BOOLEAN);
   }

   // Returns true if a configuration row was deleted.
   @Override
   public final boolean delete(long configurationId) {
      boolean result;
      try {
         // The success mark is reached only if the delete returns without throwing; endTransaction
         // runs in the finally block either way.
         this.database.database.beginTransaction();
         // The affected-row count is turned into a boolean, so an id with no row returns false
         // rather than failing.
         result = this.database.database.delete("furniture_configuration", QueryBuilder.whereEqualsClause("furniture_configuration", "_id", configurationId)) > 0;
         this.database.database.setTransactionSuccessful();
      } finally {
         this.database.database.endTransaction();
      }

      return result;
   }
}
