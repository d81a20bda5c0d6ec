/*
 * Keeps the local assembly_configuration table, where each row holds an assembly id, a location id
 * and seven boolean flags. clearAll creates the table and its indexes, and recreateTable drops it
 * through TableUtils. prepareUpdates maps each server parameter map to rows through
 * CacheRowMapper. The static toTableRows turns one server map into a single row, renaming some
 * server keys to local column names.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory.DataLayerType;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

/**
 * Specialization of {@link BaseTable} for the assembly_configuration table.
 * @see BaseTable
 */
public final class AssemblyConfigurationTable extends BaseTable
{
    /**
     * Default Constructor.
     * @param database      Database Instance used for SQL Queries.
     * @param dataLayerType Target Data Layer.
     */
    public AssemblyConfigurationTable( final CacheDatabase database , final DataLayerType dataLayerType ) { super( database , dataLayerType ); }

    /**
     * Creates the table and its two indexes rather than deleting rows. CREATE TABLE has no IF NOT
     * EXISTS here, so the table must be absent, as it is after recreateTable.
     */
    @Override
    public final void clearAll()
    {
        this.database.database.execute
        (
            "CREATE TABLE assembly_configuration (_id INTEGER PRIMARY KEY,assembly_id INTEGER,location_id INTEGER," +
                "override BOOLEAN,filterable BOOLEAN,auto_apply_everywhere BOOLEAN,auto_add BOOLEAN," +
                "removable BOOLEAN,rotatable BOOLEAN,allow_parent_rotation BOOLEAN )"
        );

        this.database.database.execute( "CREATE INDEX assembly_configuration_assembly_id_idx ON assembly_configuration(assembly_id ASC)" );
        this.database.database.execute( "CREATE INDEX assembly_configuration_location_id_idx ON assembly_configuration(location_id ASC)" );
    }

    /**
     * Passes lastUpdateDate to TableUtils unchanged; what the flag does is decided there.
     */
    @Override protected final void recreateTable( final boolean lastUpdateDate ) { TableUtils.dropTable( this.database.database , "assembly_configuration" , lastUpdateDate ); }

    /**
     * Flowable.map gives exactly one TableRows per incoming map, in input order.
     */
    @Override public final Flowable<TableRows> prepareUpdates( final Flowable<MapParameters> attributesRefresh ) { return attributesRefresh.map( CacheRowMapper.getInstance() ); }

    /**
     * Converts {@link MapParameters} received from the server into the {@link TableRows} of the assembly_configuration table.
     * @param map   Server values of one assembly configuration.
     * @return Rows to be written.
     */
    static TableRows toTableRows( final MapParameters map )
    {
        final List<TypedValues> result = new ArrayList<>();

        final TypedValues data = new TypedValues();
        // The server key id becomes the primary key _id; the id values may be null.
        data.putLong( "_id" , map.getNullableLong( "id" ) );
        data.putLong( "assembly_id" , map.getNullableLong( "accessorization_assembly_id" ) );
        data.putLong( "location_id" , map.getNullableLong( "accessorization_location_id" ) );
        // A missing boolean key defaults to false before boxing, so no flag column receives null.
        data.putBoolean( "override" , Boolean.valueOf( map.getBoolean( "override" , false ) ) );
        data.putBoolean( "filterable" , Boolean.valueOf( map.getBoolean( "filterable" , false ) ) );
        data.putBoolean( "auto_apply_everywhere" , Boolean.valueOf( map.getBoolean( "auto_apply_everywhere" , false ) ) );
        data.putBoolean( "auto_add" , Boolean.valueOf( map.getBoolean( "auto_add" , false ) ) );
        // The server and local names differ here: deletable is stored as removable, and further
        // down follow_rotation is stored as allow_parent_rotation.
        data.putBoolean( "removable" , Boolean.valueOf( map.getBoolean( "deletable" , false ) ) );
        data.putBoolean( "rotatable" , Boolean.valueOf( map.getBoolean( "rotatable" , false ) ) );
        data.putBoolean( "allow_parent_rotation" , Boolean.valueOf( map.getBoolean( "follow_rotation" , false ) ) );

        result.add( data );

        // The list always holds a single row, tagged with the table name.
        return new TableRows( "assembly_configuration" , result );
    }

    @Override public final String getTableName() { return "assembly_configuration"; }

    @Override public final List<Pair<String, String>> getTableColumns() { return Lists.newArrayList(); }
}
