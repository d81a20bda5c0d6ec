package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.DataLayerFactory.DataLayerType;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.CursorReader.DataType;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;
import java.util.Set;

/**
 * Specialization of {@link BaseTable} for {@link ServerTag}.
 * @see BaseTable
 */
public final class TagTable extends BaseTable
{
    /**
     * Default Constructor.
     * @param database      Database Instance used for SQL Queries.
     * @param dataLayerType Target Data Layer.
     */
    public TagTable( final CacheDatabase database , final DataLayerType dataLayerType ) { super( database , dataLayerType ); }

    @Override
    public final void clearAll()
    {
        // Creates the tags table with columns in the order _id, name, catalog_id, position. The
        // reader types in buildTagQuery and the indexes 0 to 3 in readTag rely on this order.
        this.database.database.execute("CREATE TABLE tags (_id INTEGER PRIMARY KEY,name VARCHAR,catalog_id INTEGER,position INTEGER )");
        // The catalog_id index serves the catalog filter used by findTagsForCatalog.
        this.database.database.execute("CREATE INDEX tags_catalog_id_idx ON tags(catalog_id ASC)");
    }

    @Override protected final void recreateTable( final boolean lastUpdateDate ) { TableUtils.dropTable( this.database.database , "tags" , lastUpdateDate ); }

    @Override public final Flowable<TableRows> prepareUpdates( final Flowable<MapParameters> attributesRefresh ) { return attributesRefresh.map( TagContentMapper.getInstance() ); }

    @Override public final String getTableName() { return "tags"; }

    @Override public final List<Pair<String, String>> getTableColumns() { return Lists.newArrayList(); }

    //region QUERIES
    /**
     * Find Server Tags for a given Catalog.
     * @param catalog   Target Catalog.
     * @param idCache   Taggable Ids restricting the search, ignored when empty.
     * @return Matching Tag Instances.
     */
    public final List<ServerTag> findTagsForCatalog( final Catalog catalog , final Set<Long> idCache )
    {
        final List<ServerTag> result = Lists.newArrayList();
        // An empty idCache skips the tag_links join, so every tag of the catalog is returned.
        final CursorReader reader = this.buildTagQuery( Optional.of( Long.valueOf( catalog.getId() ) ) , idCache , catalog.sorting().tags );
        // The finally block closes the reader even when readTag throws.
        try { while ( reader.refresh() ) { result.add( TagTable.readTag( reader ) ); } } finally { reader.load(); }
        return result;
    }

    /**
     * Find Server Tags for a given Taggable.
     * @param taggableId    Target Taggable.
     * @return Matching Tags, sorted by name.
     */
    public final List<ServerTag> findTagsForTaggable( final long taggableId )
    {
        final List<ServerTag> result = Lists.newArrayList();
        // There is no catalog filter here. The one-element id set forces the tag_links join, so
        // only tags linked to this shade come back, whatever their catalog.
        final CursorReader reader = this.buildTagQuery( Optional.absent() , Sets.newHashSet( Long.valueOf( taggableId ) ) , SortingOrder.NAME_ASC );
        try { while ( reader.refresh() ) { result.add( TagTable.readTag( reader ) ); } } finally { reader.load(); }
        return result;
    }
    //endregion

    //region UTILS
    /**
     * Query Builder for a finding Tags.
     * @param catalogId   Filter on Catalog restricts the search on Tags of this Catalog.
     * @param taggables Filter on Taggables restricts the search on Tags of these Taggables.
     * @return Cursor over the matching Tag rows.
     */
    private CursorReader buildTagQuery( final Optional<Long> catalogId , final Set<Long> taggables , final SortingOrder sortingOrder )
    {
        final QueryBuilder builder = QueryBuilder
            .create( 300 )
            .select( "tags" , true )
            .from( "tags" );

        // tag_links is joined only for a non-empty set, which keeps just the tags linked to one of
        // the given shade ids.
        if ( !taggables.isEmpty() ) { builder.join( new QueryBuilder.Join( "tag_links" , "tag_id" , "tags" , "_id" ).whereIn( "tag_links" , "taggable_id" , taggables ).where( "tag_links" , "taggable_type" , Taggable.TaggableType.SHADES.dbValue ) ); }
        if ( catalogId.isPresent() ) { builder.where( "tags" , "catalog_id" , catalogId.get() ); }

        // Any order other than POSITION and NAME_DSC falls back to name ascending, price orders
        // included.
        switch ( sortingOrder )
        {
            case POSITION: builder.orderBy( "tags" , "position" , QueryBuilder.Direction.ASC ); break;
            case NAME_DSC: builder.orderBy( "tags" , "name" , QueryBuilder.Direction.DESC ); break;
            default: builder.orderBy( "tags" , "name" , QueryBuilder.Direction.ASC ); break;
        }

        // This is the second sort key: tags with the same position are ordered by name ascending.
        // For the name orders it leaves the result unchanged.
        builder.orderBy( "tags" , "name" , QueryBuilder.Direction.ASC );

        // Reader types follow the selected tags columns: _id LONG, name STRING, catalog_id LONG,
        // position INT.
        return this.database.database.query
        (
            builder.toString() , DataType.LONG , DataType.STRING , DataType.LONG , DataType.INT
        );
    }

    /**
     * Creates a new Server Tag from a SQL Cursor pointing on a valid Tag row.
     * @param cursor    Database Cursor.
     * @return A new Tag Instance for the given row.
     */
    private static ServerTag readTag( final CursorReader cursor )
    {
        // Each row's catalog is looked up through DataLayerFactory by its catalog_id, once per
        // row.
        return new ServerTag
        (
            cursor.getLong( 0 ) ,
            cursor.getString( 1 ) ,
            DataLayerFactory.catalogs().getCatalogById( cursor.getLong( 2 ) ) ,
            cursor.getInt( 3 )
        );
    }
    //endregion
}
