/*
 * Defines the local accessories table and the queries that read it. Incoming server maps become
 * TableRows through prepareUpdates, and toTableRows shows the column values one accessory row
 * carries. queryAccessories builds one SELECT that joins accessories either to
 * accessory_relationships for a furniture or, for subassemblies, to assembly_link and
 * assembly_locations, then reads the result with a fixed list of column types. findByFurniture
 * reads only relationship ids. The CREATE TABLE layout, the columns written by toTableRows and the
 * reader types in queryAccessories must stay in step.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.ConfigurationSearches;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ConfigurationSearches so it can answer accessory lookups; the database field it uses
 * comes from BaseTable.
 */
public final class AccessoriesTable extends BaseTable implements ConfigurationSearches {
    public AccessoriesTable(final CacheDatabase database, final DataLayerFactory.DataLayerType cacheType) {
        super(database, cacheType);
    }

    @Override
    public void clearAll() {
        // Creates the table with 24 columns; these columns, in this order, are the first 24 types
        // read back in queryAccessories.
        this.database.database.execute("CREATE TABLE accessories (_id INTEGER PRIMARY KEY,name VARCHAR,description VARCHAR,categories VARCHAR,price REAL,ecotax REAL,catalog_id INTEGER,reference VARCHAR,surface REAL,opacity_style VARCHAR,rotation_style VARCHAR,incremental_anchor_id VARCHAR,x REAL,y REAL,z REAL,volume_checker_x REAL,volume_checker_y REAL,volume_checker_z REAL,volume_checker_offset_x REAL,volume_checker_offset_y REAL,volume_checker_offset_z REAL,position INTEGER,is_ecolix_furniture BOOLEAN,family TEXT )");
        // Runs after the CREATE TABLE, since the index needs the table to exist.
        this.database.database.execute("CREATE INDEX accessories_catalog_id_idx ON accessories(catalog_id ASC)");
    }

    @Override
    protected void recreateTable(final boolean withTransaction) {
        // Drops the accessories table through TableUtils, passing on whether the drop runs inside
        // a transaction; nothing is created again here.
        TableUtils.dropTable(this.database.database, "accessories", withTransaction);
    }

    @Override
    public Flowable<TableRows> prepareUpdates(final Flowable<MapParameters> observable) {
        // Each incoming server map is converted by the shared PlainRowMapper, not by toTableRows
        // below.
        return observable.map(PlainRowMapper.getInstance());
    }

    // Converts one server accessory into a row of the accessories table
    static TableRows toTableRows(final MapParameters parameters) {
        final List<TypedValues> values = new ArrayList<>();
        final TypedValues accessory = new TypedValues();
        // If getNullableLong yields null, the longValue() unboxing throws NullPointerException, so
        // every server map must carry an id.
        accessory.putLong("_id", Long.valueOf(parameters.getNullableLong("id").longValue()));
        accessory.putString("name", parameters.getNullableString("name"));
        accessory.putString("description", parameters.getNullableString("description"));
        accessory.putString("categories", parameters.getNullableString("categories"));
        // price and ecotax use getDouble, unlike the nullable getters used for surface and the
        // coordinates.
        accessory.putDouble("price", Double.valueOf(parameters.getDouble("price")));
        accessory.putDouble("ecotax", Double.valueOf(parameters.getDouble("ecotax")));
        accessory.putLong("catalog_id", parameters.getNullableLong("catalog_id"));
        accessory.putString("reference", parameters.getNullableString("reference"));
        accessory.putDouble("surface", parameters.getNullableDouble("surface"));
        // The server key blackout_support fills opacity_style; a missing key falls back to the
        // DEACTIVATED server value, and the value is passed through ShadeOpacityStyle and back to
        // serverValue() before it is stored. rotation_style below does the same with
        // shade_rotation and ShadeRotationStyle.
        accessory.putString("opacity_style",
                ShadeOpacityStyle.safeFromValue(parameters.getStringOrDefault("blackout_support", ShadeOpacityStyle.DEACTIVATED.serverValue()))
                .serverValue());
        accessory.putString("rotation_style",
                ShadeRotationStyle.safeFromValue(parameters.getStringOrDefault("shade_rotation", ShadeRotationStyle.DEACTIVATED.serverValue()))
                .serverValue());
        // A missing incremental_anchor_id key is stored as false.
        accessory.putBoolean("incremental_anchor_id", Boolean.valueOf(parameters.getBoolean("incremental_anchor_id", false)));
        accessory.putDouble("x", parameters.getNullableDouble("x"));
        accessory.putDouble("y", parameters.getNullableDouble("y"));
        accessory.putDouble("z", parameters.getNullableDouble("z"));
        // Server keys are spelled volumechecker_* while columns are volume_checker_*; all six
        // volume checker values may be null.
        accessory.putDouble("volume_checker_x", parameters.getNullableDouble("volumechecker_x"));
        accessory.putDouble("volume_checker_y", parameters.getNullableDouble("volumechecker_y"));
        accessory.putDouble("volume_checker_z", parameters.getNullableDouble("volumechecker_z"));
        accessory.putDouble("volume_checker_offset_x", parameters.getNullableDouble("volumechecker_offset_x"));
        accessory.putDouble("volume_checker_offset_y", parameters.getNullableDouble("volumechecker_offset_y"));
        accessory.putDouble("volume_checker_offset_z", parameters.getNullableDouble("volumechecker_offset_z"));
        // A missing position is stored as 0, which sorts before any positive position under
        // POSITION ordering.
        accessory.putLong("position", Long.valueOf(parameters.getLongOrDefault("position", 0L)));
        // Every row written here has is_ecolix_furniture false; nothing from the map is read for
        // it.
        accessory.putBoolean("is_ecolix_furniture", Boolean.valueOf(false));
        accessory.putString("family", parameters.getNullableString("family"));
        values.add(accessory);
        return new TableRows("accessories", values);
    }

    @Override
    public String getTableName() {
        return "accessories";
    }

    @Override
    public List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    @Override
    public PropertyCache findByFurniture(final long furnitureId) {
        // Selects only accessory_relationships._id for rows whose furniture_id equals furnitureId;
        // the accessories table itself is not read.
        final QueryBuilder query =
            QueryBuilder
                .create(50)
                .select("accessory_relationships", false, new String[]{ "_id" })
                .from("accessory_relationships")
                .where("accessory_relationships", "furniture_id", Long.valueOf(furnitureId));
        return this.database.database.query(query.toString());
    }

    @Override
    public PropertyCache queryAccessories(
        final Optional<Long> accessoryId,
        final Configuration currentConfiguration,
        final Optional<PartInstance.PartLocation> forLocation,
        final Optional<PartInstance.PartCompatibility> forCompatibility,
        final Optional<Long> forRelationship,
        final boolean removeHiddenAccessories,
        final boolean forSubassemblies,
        final SortingOrder sortingOrder) {
        // Selects every accessories column first, then three extra columns chosen per branch; both
        // branches add three, so the reader types below fit either one.
        final QueryBuilder query =
            QueryBuilder.create(2000).select("accessories", true, new String[0]);
        // forSubassemblies needs forLocation and forCompatibility present, because Guava
        // Optional.get() throws IllegalStateException when a value is absent.
        if (forSubassemblies) {
            // Puts forLocation's parentId in the first extra column, the place that
            // accessory_relationships.parent_id takes in the other branch.
            query.selectLong(forLocation.get().parentId, false);
            query.select("assembly_locations", false, new String[]{ "_id", "internal_id" });
        } else {
            query.select(
                "accessory_relationships",
                false,
                new String[]{ "parent_id", "_id", "location_id" }
            );
        }
        query.from(new String[]{ "accessories" });
        if (forSubassemblies) {
            // Keeps assembly_link rows for the compatibility's target location and container
            // assembly whose accessoryFrom to accessoryTo range holds the location level. For
            // level 3, a link with accessoryFrom 1 and accessoryTo 5 matches, while one with
            // accessoryFrom 4 does not.
            query.join(
                new QueryBuilder.Join("assembly_link", "accessory_id", "accessories", "_id")
                    .where(
                        "assembly_link",
                        "location_id",
                        Long.valueOf(forCompatibility.get().targetId)
                    )
                    .where(
                        "assembly_link",
                        "assembly_id",
                        Long.valueOf(forCompatibility.get().containerId)
                    )
                    .where(
                        "assembly_link",
                        "accessoryFrom",
                        QueryBuilder.Comparison.LESS_OR_EQUAL,
                        Long.valueOf(forLocation.get().level)
                    )
                    .where(
                        "assembly_link",
                        "accessoryTo",
                        QueryBuilder.Comparison.MORE_OR_EQUAL,
                        Long.valueOf(forLocation.get().level)
                    )
            );
            // Joins assembly_locations on the link's location_id, supplying the _id and
            // internal_id selected above.
            query.join(
                new QueryBuilder.Join("assembly_locations", "_id", "assembly_link", "location_id")
            );
        } else {
            // Only relationships of the current configuration's furniture are joined; each filter
            // below is added only when its argument asks for it.
            final QueryBuilder.Join accessoriesOverLocations =
                new QueryBuilder.Join(
                    "accessory_relationships",
                    "accessory_id",
                    "accessories",
                    "_id"
                )
                    .where(
                        "accessory_relationships",
                        "furniture_id",
                        Long.valueOf(currentConfiguration.furniture().id())
                    );
            if (forRelationship.isPresent()) {
                accessoriesOverLocations.where(
                    "accessory_relationships",
                    "_id",
                    forRelationship.get()
                );
            }
            // With a location, the relationship must share its parentId and have the location_id
            // given by targetForCompatibility() of the location's first anchor target.
            if (forLocation.isPresent()) {
                accessoriesOverLocations
                    .where(
                        "accessory_relationships",
                        "parent_id",
                        Long.valueOf(forLocation.get().parentId)
                    )
                    .where(
                        "accessory_relationships",
                        "location_id",
                        (forLocation.get().firstTargetAsAnchor().targetForCompatibility())
                    );
            }
            // Hidden accessories are dropped by keeping only relationships flagged is_default.
            if (removeHiddenAccessories) {
                accessoriesOverLocations.where(
                    "accessory_relationships",
                    "is_default",
                    true
                );
            }
            query.join(accessoriesOverLocations);
        }
        if (accessoryId.isPresent()) {
            query.where("accessories", "_id", accessoryId.get());
        }

        // A null sortingOrder throws NullPointerException at this switch; any value other than the
        // four named cases sorts by name ascending.
        switch (sortingOrder) {
            case POSITION:
                query.orderBy("accessories", "position", QueryBuilder.Direction.ASC);
                break;
            case NAME_DSC:
                query.orderBy("accessories", "name", QueryBuilder.Direction.DESC);
                break;
            case PRICE_ASC:
                query.orderBy("accessories", "price", QueryBuilder.Direction.ASC);
                break;
            case PRICE_DSC:
                query.orderBy("accessories", "price", QueryBuilder.Direction.DESC);
                break;
            default:
                query.orderBy("accessories", "name", QueryBuilder.Direction.ASC);
                break;
        }
        // Reader types follow the select order: 24 types for the accessories columns as created,
        // then LONG, LONG, STRING for the three extra columns. Adding or moving a column means
        // changing this list at the same position.
        return this.database.database.query(
            query.toString(),
            CursorReader.DataType.LONG,
            CursorReader.DataType.STRING,
            CursorReader.DataType.STRING,
            CursorReader.DataType.STRING,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.LONG,
            CursorReader.DataType.STRING,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.STRING,
            CursorReader.DataType.STRING,
            CursorReader.DataType.BOOLEAN,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.BIG_DECIMAL,
            CursorReader.DataType.LONG,
            CursorReader.DataType.BOOLEAN,
            CursorReader.DataType.STRING,
            CursorReader.DataType.LONG,
            CursorReader.DataType.LONG,
            CursorReader.DataType.STRING
        );
    }
}
