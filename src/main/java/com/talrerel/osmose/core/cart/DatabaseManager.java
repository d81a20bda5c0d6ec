/*
 * Creates, upgrades and hands out access to the application's SQL tables. The StorageType enum
 * lists one table accessor per type. getStorage builds each accessor by reflection the first time
 * it is asked for, then caches it, so create(), the drop branch of upgrade and the ServiceHub
 * store getters all share one instance per type. upgrade has two paths. It applies per-version SQL
 * steps in ascending order, or, when the database is older than version 13, it drops every
 * accessor's table and returns true. execute runs caller work inside a single database
 * transaction.
 */
package com.talrerel.osmose.core.cart;

import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.c.d.ServiceHub;
import com.talrerel.osmose.core.c.d.store.ConfigurationStore;
import com.talrerel.osmose.core.c.d.store.ProjectStore;
import com.talrerel.osmose.core.c.d.store.TagStore;
import com.talrerel.osmose.core.storage.ListenerRepository;
import com.talrerel.osmose.core.database.schema.TempTables;
import com.talrerel.osmose.core.database.schema.tags.FurnitureConfigurationIndexes;
import com.talrerel.osmose.core.database.schema.tags.LocalTagIndexes;
import com.talrerel.osmose.core.database.schema.tags.WhitepageIndexes;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage the database used in the application.
 * It can create a new database from scratch, or update an
 * existing one if necessary.
 */
public class DatabaseManager extends ListenerRepository
    implements ServiceHub {
    /**
     * Holds one accessor per StorageType. It starts empty and getStorage fills it lazily, so no
     * accessor object exists until something first asks for its type.
     */
    private final Map<StorageType, BaseDao> storages;

    /**
     * Default constructor.
     */
    public DatabaseManager() {
        super();
        storages = new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override public final void create() {
        // Walks the enum in declaration order (BOOKMARKS, CART, CONFIGURATION, ENVIRONMENTS, TAGS,
        // PROJECTS), so tables are created in that order. getStorage builds and caches any
        // accessor not made yet, and each accessor's createTable issues its own SQL. A new
        // StorageType constant gets its table created here without other changes.
        for (final StorageType storageType : StorageType.values()) {
            getStorage(storageType).createTable();
        }
    }

    /**
     * {@inheritDoc}
     * Returns true when the old tables were dropped instead of migrated.
     */
    @Override public final boolean upgrade(
        final int oldVersion,
        final int targetVersion
    ) {
        // Stays false on the step-by-step path. Only the drop-everything branch below sets it.
        boolean recreated = false;
        // Version 13 is the lowest starting point the per-version steps accept; anything older
        // goes to the else branch and loses every table. When oldVersion is at or above
        // targetVersion, the loop below runs zero times and the method returns false with nothing
        // changed.
        if (oldVersion >= 13) {
            // Applies each step once and in ascending order, because every case assumes the schema
            // left by the previous one. Example: oldVersion 29 with targetVersion 31 runs case 30
            // and then case 31. The starting version itself is never re-applied.
            for (
                int newVersion = oldVersion + 1;
                newVersion <= targetVersion;
                newVersion++
            ) {
                // Most cases rebuild a table in four steps: rename it to a temporary name, create
                // the new layout under the real name, copy rows with INSERT ... SELECT (supplying
                // values for new columns), then drop the temporary table. The drop comes only
                // after the copy, so no rows are lost. Each copy keeps _id, so foreign keys held
                // by other tables still match after the step.
                switch (newVersion) {
                    case 14:
                        // Version 14 only adds a table. Each mask row belongs to a room_capture
                        // row through capture_id and is removed with it by the cascade.
                        database.execute("CREATE TABLE room_capture_mask (_id INTEGER PRIMARY KEY,capture_id INTEGER NOT NULL,mask_file TEXT NOT NULL,mask_vector TEXT NOT NULL, FOREIGN KEY (capture_id) REFERENCES room_capture (_id) ON DELETE CASCADE )");
                        // Indexes capture_id, the column used by the cascade and by lookups of
                        // masks per capture.
                        database.execute("CREATE INDEX room_capture_mask_capture_id_idx ON room_capture_mask(capture_id ASC)");
                        break;
                    case 15:
                        // Version 15 rebuilds room_capture to add original_* copies of the camera
                        // pose.
                        database.execute("ALTER TABLE room_capture RENAME TO TempRoomCapture");
                        // After a rename, SQLite keeps the table's indexes attached to
                        // TempRoomCapture under their old names. This one must be dropped before
                        // an index with the same name can be created on the new table below.
                        database.execute("DROP INDEX IF EXISTS room_capture_room_id_idx;");
                        database.execute("CREATE TABLE room_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,room_id INTEGER NOT NULL,photo TEXT NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,fov REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (room_id) REFERENCES room (_id) ON DELETE CASCADE )");
                        database.execute("CREATE INDEX room_capture_room_id_idx ON room_capture(room_id ASC)");
                        // Each original_* column is seeded from its current counterpart. A row
                        // with position_x 1.5 ends with both position_x and original_position_x at
                        // 1.5. Copied _id values keep mask rows pointing at the same captures.
                        database.execute("INSERT INTO room_capture (_id,created_at,room_id,photo,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,fov,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,room_id,photo,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z FROM TempRoomCapture");
                        database.execute("DROP TABLE TempRoomCapture");
                        break;
                    case 16:
                        // Version 16 adds a nullable room_config link from room and from cart to
                        // furniture_configuration.
                        database.execute("ALTER TABLE room RENAME TO TempRoom");
                        // ON DELETE SET NULL clears room_config when its configuration is removed.
                        // The trigger below works the other way: it deletes the configuration when
                        // the room row goes.
                        database.execute("CREATE TABLE room (_id INTEGER PRIMARY KEY,updated_at DATETIME NOT NULL,room_config INTEGER, FOREIGN KEY (room_config) REFERENCES furniture_configuration (_id) ON DELETE SET NULL )");
                        // Created only after the new room table exists, since a trigger attaches
                        // to the table currently holding that name.
                        database.execute("CREATE TRIGGER IF NOT EXISTS room_main_configuration_cleanup AFTER DELETE ON room BEGIN DELETE FROM furniture_configuration WHERE _id = old.room_config; END;");
                        // Existing rooms keep _id and updated_at. room_config starts as null, so
                        // no configuration is tied to them yet.
                        database.execute("INSERT INTO room(_id,updated_at,room_config) SELECT _id,updated_at,null FROM TempRoom");
                        database.execute("DROP TABLE TempRoom");
                        // The cart rebuild uses the same rename, create, copy, drop order as room
                        // above.
                        database.execute("ALTER TABLE cart RENAME TO TempCartItem");
                        database.execute("CREATE TABLE cart (_id INTEGER PRIMARY KEY,configuration_id INTEGER,quantity INTEGER,room_config INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE, FOREIGN KEY (room_config) REFERENCES furniture_configuration (_id) ON DELETE SET NULL )");
                        // Deleting a cart row also deletes the configuration named in its
                        // room_config. The row's configuration_id is left to its own cascade.
                        database.execute("CREATE TRIGGER IF NOT EXISTS cart_room_configuration_cleanup AFTER DELETE ON cart BEGIN DELETE FROM furniture_configuration WHERE _id = old.room_config; END;");
                        // Existing cart rows keep their _id, configuration and quantity, with
                        // room_config null.
                        database.execute("INSERT INTO cart(_id,configuration_id,quantity,room_config) SELECT _id,configuration_id,quantity,null FROM TempCartItem");
                        database.execute("DROP TABLE TempCartItem");
                        break;
                    case 17:
                        database.execute("ALTER TABLE room_capture RENAME TO TempRoomCapture");
                        database.execute("DROP INDEX IF EXISTS room_capture_room_id_idx");
                        // Version 17 makes photo nullable and puts the NOT NULL constraint on the
                        // new original_photo column.
                        database.execute("CREATE TABLE room_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,room_id INTEGER NOT NULL,photo TEXT,original_photo TEXT NOT NULL,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (room_id) REFERENCES room (_id) ON DELETE CASCADE )");
                        database.execute("CREATE INDEX room_capture_room_id_idx ON room_capture(room_id ASC)");
                        // Each old photo value moves into original_photo and photo is set to null.
                        // For example, a row with photo a.jpg ends with original_photo a.jpg and
                        // photo null.
                        database.execute("INSERT INTO room_capture(_id,created_at,room_id,photo,original_photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,room_id,null,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z FROM TempRoomCapture");
                        database.execute("DROP TABLE TempRoomCapture");
                        break;
                    case 18:
                        // Version 18 turns rooms into projects. Every room row becomes a project
                        // row with the same _id and environment_type 'user_capture', and each
                        // table keyed by room is rebuilt to key by project.
                        database.execute("ALTER TABLE room RENAME TO TempRoom");
                        database.execute("CREATE TABLE project (_id INTEGER PRIMARY KEY,updated_at DATETIME NOT NULL,environment_type TEXT )");
                        database.execute("INSERT INTO project(_id,updated_at,environment_type) SELECT _id,updated_at,'user_capture' FROM TempRoom");
                        database.execute("DROP TABLE TempRoom");

                        database.execute("ALTER TABLE room_config_relationship RENAME TO TempRoomConfig");
                        // Both foreign keys cascade, so deleting either the project or the
                        // configuration removes the link row.
                        database.execute("CREATE TABLE project_config_relationship (_id INTEGER PRIMARY KEY,project_id INTEGER NOT NULL,config_id INTEGER NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE, FOREIGN KEY (config_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
                        // room_id maps straight to project_id. This holds as the INSERT above kept
                        // each room's _id as its project's _id.
                        database.execute("INSERT INTO project_config_relationship(_id,project_id,config_id) SELECT _id,room_id,config_id FROM TempRoomConfig");
                        database.execute("DROP TABLE TempRoomConfig");
                        // Deleting a link row also deletes its configuration. Removing a project
                        // therefore cascades to its link rows and, through this trigger, to their
                        // configurations.
                        database.execute("CREATE TRIGGER IF NOT EXISTS room_configuration_cleanup AFTER DELETE ON project_config_relationship BEGIN DELETE FROM furniture_configuration WHERE _id  = old.config_id; END;");
                        // Captures move to user_capture, with room_id carried into project_id. As
                        // with the project copy, _id values are kept.
                        database.execute("ALTER TABLE room_capture RENAME TO TempUserCapture");
                        database.execute("DROP INDEX IF EXISTS room_capture_room_id_idx");
                        database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,photo TEXT,original_photo TEXT NOT NULL,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute("CREATE INDEX user_capture_project_id_idx ON user_capture(project_id ASC)");
                        // The SELECT reads room_id from the old rows and writes it to project_id.
                        // This lines up because projects kept the rooms' _id values.
                        database.execute("INSERT INTO user_capture(_id,created_at,project_id,photo,original_photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,room_id,photo,original_photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z FROM TempUserCapture");
                        database.execute("DROP TABLE TempUserCapture");
                        // The mask index and table are moved aside before user_capture_mask is
                        // created. Copied capture_id values still match, because user_capture kept
                        // each capture's _id.
                        database.execute("DROP INDEX IF EXISTS room_capture_mask_capture_id_idx");
                        database.execute("ALTER TABLE room_capture_mask RENAME TO TempRoomMasks");

                        database.execute("CREATE TABLE user_capture_mask (_id INTEGER PRIMARY KEY,capture_id INTEGER NOT NULL,mask_file TEXT NOT NULL,mask_vector TEXT NOT NULL, FOREIGN KEY (capture_id) REFERENCES user_capture (_id) ON DELETE CASCADE )");
                        database.execute("INSERT INTO user_capture_mask(_id,capture_id,mask_file,mask_vector) SELECT _id,capture_id,mask_file,mask_vector FROM TempRoomMasks");
                        database.execute("DROP TABLE TempRoomMasks");
                        // Unlike the capture tables above, this index is created after the copy.
                        // Either order ends with the same indexed table.
                        database.execute("CREATE INDEX user_capture_mask_capture_id_idx ON user_capture_mask(capture_id ASC)");
                        break;
                    case 19:
                        // Version 19 adds a name column to project. Existing projects get an empty
                        // name, and environment_type is written as 'user_capture' for every row
                        // rather than copied.
                        database.execute("ALTER TABLE project RENAME TO TempProject");
                        database.execute("CREATE TABLE project (_id INTEGER PRIMARY KEY,name TEXT,updated_at DATETIME NOT NULL,environment_type TEXT )");
                        database.execute("INSERT INTO project(_id,name,updated_at,environment_type) SELECT _id,'',updated_at,'user_capture' FROM TempProject");
                        database.execute("DROP TABLE TempProject");
                        // Links a project to a furniture configuration. The two cascades delete
                        // the link when either side is deleted.
                        database.execute("CREATE TABLE environment_room_3D (_id INTEGER PRIMARY KEY,project_id INTEGER NOT NULL,configuration_id INTEGER NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
                        database.execute("CREATE INDEX environment_room_3D_project_id_idx ON environment_room_3D(project_id ASC)");

                        // precomputed_capture_id has no foreign key, so only deleting the project
                        // cascades to these rows.
                        database.execute("CREATE TABLE precomputed_capture (_id INTEGER PRIMARY KEY,project_id INTEGER NOT NULL,precomputed_capture_id INTEGER NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute("CREATE INDEX precomputed_capture_project_id_idx ON precomputed_capture(project_id ASC)");
                        break;
                    // Version 21. Version 20 has no case and falls to default, so that step
                    // changes nothing.
                    case 21:
                        // Recreate an empty cart table
                        database.execute("DELETE FROM cart");
                        // The DELETE just before this fires the cart_room_configuration_cleanup
                        // trigger from version 16 once per row. That removes the configurations
                        // referenced through room_config before the table and its trigger are
                        // dropped here.
                        database.execute("DROP TABLE cart");
                        // The new cart has no room_config column and no cleanup trigger.
                        // linked_project cascades, so deleting a project deletes its cart rows.
                        database.execute("CREATE TABLE cart (_id INTEGER PRIMARY KEY,similarity_hashcode INTEGER,configuration_id INTEGER,quantity INTEGER,linked_project INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE, FOREIGN KEY (linked_project) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute("CREATE INDEX cart_configuration_id_idx ON cart(configuration_id ASC)");
                        // similarity_hashcode gets its own index beside the one on
                        // configuration_id.
                        database.execute("CREATE INDEX cart_similarity_hashcode_idx ON cart(similarity_hashcode ASC)");

                        // Add project_photo and is_visible columns to project
                        database.execute("ALTER TABLE project RENAME TO TempProject");
                        database.execute("CREATE TABLE project (_id INTEGER PRIMARY KEY,name TEXT,updated_at DATETIME NOT NULL,environment_type TEXT,project_photo TEXT,is_visible BOOLEAN )");
                        // Existing projects start with no photo and with is_visible set to 1.
                        database.execute("INSERT INTO project(_id,name,updated_at,environment_type,project_photo,is_visible) SELECT _id,name,updated_at,environment_type,null,1 FROM TempProject");
                        database.execute("DROP TABLE TempProject");

                        // Follows the version 16 triggers: deleting an environment_room_3D row
                        // also deletes the configuration it pointed to.
                        database.execute("CREATE TRIGGER IF NOT EXISTS room_environment_cleanup AFTER DELETE ON environment_room_3D BEGIN DELETE FROM furniture_configuration WHERE _id = old.configuration_id; END;");
                        break;
                    case 22:
                        // furniture_configuration_accessory: accessory_relationship_id is replaced by accessory_id and placement columns
                        database.execute("ALTER TABLE furniture_configuration_accessory RENAME TO Tempfurniture_configuration_accessory");
                        // parent_id is NOT NULL in this layout, so the copy below must supply a
                        // value for every old row.
                        database.execute("CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER NOT NULL,location_id INTEGER,location_internal_id TEXT,level INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
                        // Old rows carry accessory_relationship_id into accessory_id and receive
                        // fixed values: parent_id -2, location_id -1, location_internal_id
                        // old_system and level -1.
                        database.execute("INSERT INTO furniture_configuration_accessory(_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,level) SELECT _id,configuration_id,accessory_relationship_id,-2,-1,\"old_system\",-1 FROM Tempfurniture_configuration_accessory");
                        database.execute("DROP TABLE Tempfurniture_configuration_accessory");
                        database.execute("CREATE INDEX furniture_configuration_accessory_configuration_id_idx ON furniture_configuration_accessory(configuration_id ASC)");
                        break;
                    case 23:
                        // local_tag, local_tag_link and necessary indexes/triggers creation
                        database.execute("CREATE TABLE local_tag (_id INTEGER PRIMARY KEY,name TEXT NOT NULL,category TEXT NOT NULL )");
                        // Index statements for the tag tables come from LocalTagIndexes constants,
                        // and each runs right after the table it indexes is created.
                        database.execute(LocalTagIndexes.LocalTagTableIndexes.categoryNameIndexCopy);
                        database.execute("CREATE TABLE local_tag_link (_id INTEGER PRIMARY KEY,taggable_type TEXT NOT NULL,taggable_id INTEGER NOT NULL,tag_id INTEGER NOT NULL, FOREIGN KEY (tag_id) REFERENCES local_tag (_id) ON DELETE CASCADE )");
                        database.execute(LocalTagIndexes.LocalTagLinkIndexes.taggableLinkIndexCopy);
                        database.execute(LocalTagIndexes.LocalTagLinkIndexes.tagLinkIdIndexCopy);
                        // When a link is deleted, its tag is deleted too, but only if no remaining
                        // link row uses that tag. A tag linked to two projects survives removal of
                        // the first link and goes with the second.
                        database.execute("CREATE TRIGGER IF NOT EXISTS localtag_link_delete_cleanup AFTER DELETE ON local_tag_link BEGIN DELETE FROM local_tag WHERE _id = old.tag_id AND NOT EXISTS ( SELECT _id FROM local_tag_link WHERE local_tag_link.tag_id = local_tag._id); END;");
                        // Deleting a project removes its tag links of taggable_type "project",
                        // which fires the trigger above and may remove tags left unused. Links of
                        // other taggable types are untouched.
                        database.execute("CREATE TRIGGER IF NOT EXISTS project_delete_cleanup AFTER DELETE ON project BEGIN DELETE FROM local_tag_link WHERE taggable_id = old._id AND taggable_type = \"project\"; END;");
                        break;
                    case 24:
                        // Version 24 creates TempProjectTagLinks with its index. Unlike the
                        // renamed Temp tables, nothing in this method drops it.
                        database.execute("CREATE TABLE TempProjectTagLinks (_id INTEGER PRIMARY KEY,project_id INTEGER,category INTEGER )");
                        database.execute(TempTables.TempProjectTagLinks.projectIdIndexCopy);

                        // furniture_configuration_accessory and furniture_configuration_shade: create new relationship_id column
                        // accessory parent_id becomes nullable
                        database.execute("ALTER TABLE furniture_configuration_accessory RENAME TO furniture_configuration_accessory_temp");
                        // parent_id loses its NOT NULL constraint, so accessory rows may now leave
                        // it empty.
                        database.execute("CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER,location_id INTEGER,location_internal_id TEXT,level INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
                        // relationship_id is set to 0 for every existing accessory row.
                        database.execute("INSERT INTO furniture_configuration_accessory(_id,relationship_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,level) SELECT _id,0,configuration_id,accessory_id,parent_id,location_id,location_internal_id,level FROM furniture_configuration_accessory_temp");
                        database.execute("DROP TABLE furniture_configuration_accessory_temp");
                        database.execute(FurnitureConfigurationIndexes.AccessoryIndexes.accessoryConfigurationIndexCopy);

                        // Shades are rebuilt the same way. relationship_id becomes 0 and
                        // material_ids gets a fixed literal for every old row.
                        database.execute("ALTER TABLE furniture_configuration_shade RENAME TO furniture_configuration_shade_temp");
                        database.execute("CREATE TABLE furniture_configuration_shade (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,shade_id INTEGER,zone_id INTEGER,material_ids TEXT,parent_id INTEGER,opaque INTEGER,rotated INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
                        database.execute("INSERT INTO furniture_configuration_shade(_id,relationship_id,configuration_id,shade_id,zone_id,material_ids,parent_id,opaque,rotated) SELECT _id,0,configuration_id,shade_id,zone_id,\"\",parent_id,opaque,rotated FROM furniture_configuration_shade_temp");
                        database.execute("DROP TABLE furniture_configuration_shade_temp");
                        database.execute(FurnitureConfigurationIndexes.ShadeIndexes.shadeConfigurationIndexCopy);
                        break;
                    case 25:
                        // furniture_configuration variant_id column
                        database.execute("ALTER TABLE furniture_configuration RENAME TO furniture_configuration_temp");
                        // Version 25 adds variant_id to furniture_configuration. Existing
                        // configurations get null.
                        database.execute("CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY,furniture_id INTEGER,created_at DATETIME NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL,theme_id INTEGER,variant_id INTEGER )");
                        database.execute("INSERT INTO furniture_configuration(_id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,variant_id) SELECT _id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,null FROM furniture_configuration_temp");
                        database.execute("DROP TABLE furniture_configuration_temp");
                        // The index is rebuilt from a FurnitureConfigurationIndexes constant after
                        // the copy. Cases 26 and 28 do the same with later constants.
                        database.execute(FurnitureConfigurationIndexes.FurnitureConfigIndexes.furnitureConfigIndexCopy);
                        break;
                    case 26:
                        // Version 26 appends param_count, param_depth, param_height and
                        // param_width, all null for existing configurations. Earlier columns,
                        // variant_id included, are copied as they are.
                        database.execute("ALTER TABLE furniture_configuration RENAME TO furniture_configuration_temp");
                        database.execute("CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY,furniture_id INTEGER,created_at DATETIME NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL,theme_id INTEGER,variant_id INTEGER,param_count INTEGER,param_depth INTEGER,param_height INTEGER,param_width INTEGER )");
                        database.execute("INSERT INTO furniture_configuration(_id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,variant_id,param_count,param_depth,param_height,param_width) SELECT _id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,variant_id,null,null,null,null FROM furniture_configuration_temp");
                        database.execute("DROP TABLE furniture_configuration_temp");
                        database.execute(FurnitureConfigurationIndexes.FurnitureConfigIndexes.furnitureConfigIndexSecond);
                        break;
                    case 27:
                        // Version 27 adds location_internal_id_suffix before level, null for old
                        // rows. Both column lists name every column, so the new position does not
                        // shift any copied value.
                        database.execute("ALTER TABLE furniture_configuration_accessory RENAME TO furniture_configuration_accessory_temp");
                        database.execute("CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER,location_id INTEGER,location_internal_id TEXT,location_internal_id_suffix TEXT,level INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
                        database.execute("INSERT INTO furniture_configuration_accessory(_id,relationship_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,location_internal_id_suffix,level) SELECT _id,relationship_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,null,level FROM furniture_configuration_accessory_temp");
                        database.execute("DROP TABLE furniture_configuration_accessory_temp");
                        database.execute(FurnitureConfigurationIndexes.AccessoryIndexes.accessoryConfigurationIndexSecond);
                        break;

                    case 28:
                        // Version 28 adds assembly_theme_id after theme_id, null for existing
                        // rows.
                        database.execute("ALTER TABLE furniture_configuration RENAME TO furniture_configuration_temp");
                        database.execute("CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY,furniture_id INTEGER,created_at DATETIME NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL,theme_id INTEGER,assembly_theme_id INTEGER,variant_id INTEGER,param_count INTEGER,param_depth INTEGER,param_height INTEGER,param_width INTEGER )");
                        database.execute("INSERT INTO furniture_configuration(_id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,assembly_theme_id,variant_id,param_count,param_depth,param_height,param_width) SELECT _id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,null,variant_id,param_count,param_depth,param_height,param_width FROM furniture_configuration_temp");
                        database.execute("DROP TABLE furniture_configuration_temp");
                        database.execute(FurnitureConfigurationIndexes.FurnitureConfigIndexes.furnitureConfigIndexThird);
                        break;
                    case 29:
                        // Version 29 adds whitepage_capture with the same pose columns as
                        // user_capture, tied to project by a cascading key.
                        database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,photo TEXT,original_photo TEXT NOT NULL,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.WhitepageCaptureIndexes.whitepageProjectIndexCopy
                        );

                        // In this version the mask table's capture_id references user_capture.
                        // Version 30 rebuilds it so that it references whitepage_capture.
                        database.execute("CREATE TABLE whitepage_capture_mask (_id INTEGER PRIMARY KEY,capture_id INTEGER NOT NULL,mask_file TEXT NOT NULL,mask_vector TEXT NOT NULL, FOREIGN KEY (capture_id) REFERENCES user_capture (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.WhitepageCaptureMaskIndexes.captureMaskIndexCopy
                        );
                        break;
                    case 30:
                        // Version 30 adds focal_length and sensor_size to both capture tables
                        // (null for existing rows), plus detected_page to whitepage_capture.
                        database.execute("ALTER TABLE user_capture RENAME TO TempUserCapture");
                        // After the rename, the old index stays attached to TempUserCapture under
                        // its name, so it is dropped before the new table's index is created.
                        database.execute("DROP INDEX IF EXISTS user_capture_project_id_idx");
                        database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,focal_length REAL,sensor_size REAL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.UserCaptureIndexes.userCaptureProjectIndexCopy
                        );
                        database.execute("INSERT INTO user_capture(_id,created_at,project_id,original_photo,photo,fov,focal_length,sensor_size,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,project_id,original_photo,photo,fov,null,null,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z FROM TempUserCapture");
                        database.execute("DROP TABLE TempUserCapture");

                        database.execute("ALTER TABLE whitepage_capture RENAME TO TempWhitePageCapture");
                        database.execute("DROP INDEX IF EXISTS whitepage_capture_project_id_idx");

                        database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,focal_length REAL,sensor_size REAL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,detected_page TEXT NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.WhitepageCaptureIndexes.whitepageProjectIndexSecond
                        );
                        // detected_page is NOT NULL, so old whitepage rows get a fixed literal
                        // instead of null.
                        database.execute("INSERT INTO whitepage_capture(_id,created_at,project_id,original_photo,photo,fov,focal_length,sensor_size,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,detected_page) SELECT _id,created_at,project_id,original_photo,photo,fov,null,null,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,\"\" FROM TempWhitePageCapture");
                        database.execute("DROP TABLE TempWhitePageCapture");

                        // The mask table is rebuilt last, so its capture_id can reference the new
                        // whitepage_capture. Copied mask rows keep their capture_id values.
                        database.execute("ALTER TABLE whitepage_capture_mask RENAME TO TempWhitePageCaptureMask");
                        database.execute("DROP INDEX IF EXISTS whitepage_capture_mask_capture_id_idx");

                        database.execute("CREATE TABLE whitepage_capture_mask (_id INTEGER PRIMARY KEY,capture_id INTEGER NOT NULL,mask_file TEXT NOT NULL,mask_vector TEXT NOT NULL, FOREIGN KEY (capture_id) REFERENCES whitepage_capture (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.WhitepageCaptureMaskIndexes.captureMaskIndexSecond
                        );
                        database.execute("INSERT INTO whitepage_capture_mask(_id,capture_id,mask_file,mask_vector) SELECT _id,capture_id,mask_file,mask_vector FROM TempWhitePageCaptureMask");
                        database.execute("DROP TABLE TempWhitePageCaptureMask");

                        break;
                    case 31:
                        // Version 31 splits the single focal_length and sensor_size columns into x
                        // and y columns.
                        database.execute("ALTER TABLE user_capture RENAME TO TempUserCapture");
                        database.execute("DROP INDEX IF EXISTS user_capture_project_id_idx");
                        database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,focal_length_x REAL,focal_length_y REAL,sensor_size_x REAL,sensor_size_y REAL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.UserCaptureIndexes.userCaptureProjectIndexSecond
                        );
                        // Both halves take the old value. A row with focal_length 4.0 and
                        // sensor_size 6.0 gets focal_length_x = focal_length_y = 4.0 and
                        // sensor_size_x = sensor_size_y = 6.0. Nulls written in version 30 stay
                        // null in both halves.
                        database.execute("INSERT INTO user_capture(_id,created_at,project_id,original_photo,photo,fov,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,project_id,original_photo,photo,fov,focal_length,focal_length,sensor_size,sensor_size,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z FROM TempUserCapture");
                        database.execute("DROP TABLE TempUserCapture");

                        database.execute("ALTER TABLE whitepage_capture RENAME TO TempWhitePageCapture");
                        database.execute("DROP INDEX IF EXISTS whitepage_capture_project_id_idx");

                        // whitepage_capture also gains gravity and gyroscope columns, which are
                        // null for existing rows.
                        database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,focal_length_x REAL,focal_length_y REAL,sensor_size_x REAL,sensor_size_y REAL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,detected_page TEXT NOT NULL,gravity_x REAL,gravity_y REAL,gravity_z REAL,gyroscope_x REAL,gyroscope_y REAL,gyroscope_z REAL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.WhitepageCaptureIndexes.whitepageProjectIndexThird
                        );
                        // Focal length and sensor size split as in user_capture above, and
                        // detected_page is copied unchanged.
                        database.execute("INSERT INTO whitepage_capture(_id,created_at,project_id,original_photo,photo,fov,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,detected_page,gravity_x,gravity_y,gravity_z,gyroscope_x,gyroscope_y,gyroscope_z) SELECT _id,created_at,project_id,original_photo,photo,fov,focal_length,focal_length,sensor_size,sensor_size,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,\"\",null,null,null,null,null,null FROM TempWhitePageCapture");
                        database.execute("DROP TABLE TempWhitePageCapture");
                        break;
                    case 32:
                        // Version 32 removes the focal length and sensor size columns from
                        // user_capture. The copy names only the remaining columns, so those values
                        // are not carried over.
                        database.execute("ALTER TABLE user_capture RENAME TO TempUserCapture");
                        database.execute("DROP INDEX IF EXISTS user_capture_project_id_idx");
                        database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.UserCaptureIndexes.userCaptureProjectIndexThird
                        );
                        database.execute("INSERT INTO user_capture(_id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z FROM TempUserCapture");
                        database.execute("DROP TABLE TempUserCapture");
                        database.execute("ALTER TABLE whitepage_capture RENAME TO TempWhitePageCapture");
                        database.execute("DROP INDEX IF EXISTS whitepage_capture_project_id_idx");

                        // whitepage_capture keeps those columns, moved after detected_page, and
                        // gains cam_max_resolution_x and cam_max_resolution_y. These are NOT NULL,
                        // so old rows get 0 for both.
                        database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,detected_page TEXT NOT NULL,cam_max_resolution_x INTEGER NOT NULL,cam_max_resolution_y INTEGER NOT NULL,focal_length_x REAL,focal_length_y REAL,sensor_size_x REAL,sensor_size_y REAL,gravity_x REAL,gravity_y REAL,gravity_z REAL,gyroscope_x REAL,gyroscope_y REAL,gyroscope_z REAL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.WhitepageCaptureIndexes.whitepageProjectIndexFourth
                        );
                        database.execute("INSERT INTO whitepage_capture(_id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,detected_page,cam_max_resolution_x,cam_max_resolution_y,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,gravity_x,gravity_y,gravity_z,gyroscope_x,gyroscope_y,gyroscope_z) SELECT _id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,detected_page,0,0,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,gravity_x,gravity_y,gravity_z,gyroscope_x,gyroscope_y,gyroscope_z FROM TempWhitePageCapture");
                        database.execute("DROP TABLE TempWhitePageCapture");
                        break;
                    case 33:
                        // Version 33 gives accessories a position and a rotation. All seven
                        // columns are NOT NULL, so existing rows get 0 in each, rotation_w
                        // included.
                        database.execute("ALTER TABLE furniture_configuration_accessory RENAME TO furniture_configuration_accessory_temp");
                        database.execute("CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER,location_id INTEGER,location_internal_id TEXT,location_internal_id_suffix TEXT,level INTEGER,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
                        database.execute("INSERT INTO furniture_configuration_accessory(_id,relationship_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,location_internal_id_suffix,level,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w) SELECT _id,relationship_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,location_internal_id_suffix,level,0,0,0,0,0,0,0 FROM furniture_configuration_accessory_temp");
                        database.execute("DROP TABLE furniture_configuration_accessory_temp");
                        database.execute(FurnitureConfigurationIndexes.AccessoryIndexes.accessoryConfigurationIndexThird);
                        break;
                    case 34:
                        // Version 34 adds a nullable lines column to user_capture here and to
                        // whitepage_capture below. Existing user captures get null.
                        database.execute("ALTER TABLE user_capture RENAME TO TempUserCapture");
                        database.execute("DROP INDEX IF EXISTS user_capture_project_id_idx");
                        database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,lines TEXT, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.UserCaptureIndexes.userCaptureProjectIndexFourth
                        );
                        database.execute("INSERT INTO user_capture(_id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,lines) SELECT _id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,null FROM TempUserCapture");
                        database.execute("DROP TABLE TempUserCapture");
                        database.execute("ALTER TABLE whitepage_capture RENAME TO TempWhitePageCapture");
                        database.execute("DROP INDEX IF EXISTS whitepage_capture_project_id_idx");
                        database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,lines TEXT,detected_page TEXT NOT NULL,cam_max_resolution_x INTEGER NOT NULL,cam_max_resolution_y INTEGER NOT NULL,focal_length_x REAL,focal_length_y REAL,sensor_size_x REAL,sensor_size_y REAL,gravity_x REAL,gravity_y REAL,gravity_z REAL,gyroscope_x REAL,gyroscope_y REAL,gyroscope_z REAL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
                        database.execute(
                            WhitepageIndexes.WhitepageCaptureIndexes.whitepageProjectIndexFifth
                        );
                        // lines starts as NULL; cam_max_resolution_x/y are taken from the old rows.
                        database.execute("INSERT INTO whitepage_capture(_id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,lines,detected_page,cam_max_resolution_x,cam_max_resolution_y,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,gravity_x,gravity_y,gravity_z,gyroscope_x,gyroscope_y,gyroscope_z) SELECT _id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,null,detected_page,cam_max_resolution_x,cam_max_resolution_y,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,gravity_x,gravity_y,gravity_z,gyroscope_x,gyroscope_y,gyroscope_z FROM TempWhitePageCapture");
                        database.execute("DROP TABLE TempWhitePageCapture");
                        break;
                    // Reached for version 20 and for any version above 34. A target past 34
                    // changes nothing beyond the version 34 step.
                    default:
                        // No database upgrade path available for this
                        // version
                        break;
                }
            }
        } else {
            // From scratch
            for (final StorageType storageType : StorageType.values()) {
                // Drops each accessor's table in enum order, building accessors on demand. Nothing
                // in this method creates the tables again; that happens only through create().
                getStorage(storageType).dropTable();
            }
            recreated = true;
        }
        return recreated;
    }

    /**
     * Get a data storage table accessor matching this type.
     */
    public final BaseDao getStorage(final StorageType storageType) {
        // A null here means this manager has not yet built an accessor for the type.
        BaseDao storage = storages.get(storageType);
        if (storage == null) {
            try {
                // Every accessor class must declare a constructor taking (DatabaseManager,
                // DataLayerFactory.DataLayerType). The data layer argument is null for BOOKMARKS,
                // CART and TAGS. The class is looked up by the name of the enum's Class object.
                storage = (BaseDao) Class.forName(
                    storageType.storageClass.getName()
                                           )
                                         .getDeclaredConstructor(
                                             DatabaseManager.class,
                                             DataLayerFactory.DataLayerType.class
                                         )
                                         .newInstance(
                                             this,
                                             storageType.dataLayer
                                         );
            } catch (
                final ClassNotFoundException |
                      NoSuchMethodException |
                      InstantiationException |
                      IllegalAccessException |
                InvocationTargetException e
            ) {
                // Every reflection failure becomes an unchecked IllegalArgumentException that
                // names the type. That includes an exception thrown by the constructor itself,
                // which arrives wrapped in InvocationTargetException. Nothing is cached on
                // failure, so the next call tries again.
                throw new IllegalArgumentException(
                    "Error during storage creation : " + storageType.name(),
                    e
                );
            }
            // Cached only after construction succeeds, so every later call for this type returns
            // the same instance.
            storages.put(storageType, storage);
        }
        return storage;
    }

    /**
     * Runs the caller's work inside one database transaction.
     */
    @Override public final void execute(final Runnable transaction) {
        try {
            database.beginTransaction();
            transaction.run();
            // Reached only when run() returns normally. If it throws, the transaction is never
            // marked successful, and the exception propagates after endTransaction runs.
            database.setTransactionSuccessful();
        } finally {
            // Sits in finally so the transaction is closed on both the normal and the exception
            // path.
            database.endTransaction();
        }
    }

    @Override public final ConfigurationStore configurationStore() {
        // Each store getter casts the cached accessor to the class registered in StorageType. If
        // an enum entry named a different class, this cast would throw ClassCastException.
        return (ConfigurationDao) getStorage(StorageType.CONFIGURATION);
    }

    /**
     * The return type is written in full because the unqualified CaptureStore in this class is the
     * accessor class registered under ENVIRONMENTS, not this interface.
     */
    @Override public final com.talrerel.osmose.core.c.d.store.CaptureStore captureStore() {
        return (CaptureStore) getStorage(StorageType.ENVIRONMENTS);
    }

    @Override public final TagStore tagStore() {
        // The TAGS accessor is built with a null data layer.
        return (LocalTagDao) getStorage(StorageType.TAGS);
    }

    @Override public final ProjectStore projectStore() {
        return (ProjectDao) getStorage(StorageType.PROJECTS);
    }

    /**
     * Enum class for all available data storage table accessors.
     */
    public enum StorageType {

        /**
         * Bookmarked saves table accessor.
         */
        BOOKMARKS(BookmarksDao.class, null),
        /**
         * Cart table accessor.
         */
        CART(CartTable.class, null),
        /**
         * Saved and cart configurations table accessor.
         */
        CONFIGURATION(
            ConfigurationDao.class,
            DataLayerFactory.DataLayerType.CONFIGURATIONS
        ),
        /**
         * Saved Environments accessor.
         */
        ENVIRONMENTS(
            CaptureStore.class,
            DataLayerFactory.DataLayerType.ENVIRONMENTS
        ),
        /**
         * Local tag accessor.
         */
        TAGS(LocalTagDao.class, null),
        /**
         * Project table accessor.
         */
        PROJECTS(
            ProjectDao.class,
            DataLayerFactory.DataLayerType.PROJECTS
        );

        /**
         * Underlying data storage accessor (from DatabaseManager list).
         */
        public final Class<? extends BaseDao> storageClass;
        /**
         * Data layer passed to the storage constructor, if any.
         */
        public final DataLayerFactory.DataLayerType dataLayer;

        /**
         * Default constructor.
         *
         * @param storageClass Underlying data storage accessor.
         * @param dataLayer Data layer for the accessor, may be null.
         */
        StorageType(
            final Class<? extends BaseDao> storageClass,
            final DataLayerFactory.DataLayerType dataLayer
        ) {
            // storageClass must be a BaseDao subclass with the two-argument constructor that
            // getStorage looks up. dataLayer is passed to that constructor unchanged, null
            // included.
            this.storageClass = storageClass;
            this.dataLayer = dataLayer;
        }
    }
}
