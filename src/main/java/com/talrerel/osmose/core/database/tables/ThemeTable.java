/*
 * Stores themes, each with a name, reference, price, default flag, dressing and position, and
 * searches them within one dressing. The helper table TempThemeTagLinks is created and dropped
 * together with themes. When tag filters are given, findThemes first refills that helper table. It
 * then builds one query that can add a name search through theme_links and shades, the tag match,
 * an id, the dressing and the default flag, followed by sorting. findThemePrices runs a single
 * count and price query for a dressing.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.PartSearches;
import com.talrerel.osmose.core.sync.CursorReader.DataType;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;

/**
 * Serves PartSearches through findThemes and findThemePrices.
 */
public final class ThemeTable extends BaseTable implements PartSearches
{
    public ThemeTable( final CacheDatabase database , final DataLayerFactory.DataLayerType dataLayerType ) { super( database , dataLayerType ); }

    @Override
    public final void clearAll()
    {
        this.database.database.execute( "CREATE TABLE themes (_id INTEGER PRIMARY KEY,name VARCHAR,reference TEXT,price INTEGER,is_default INTEGER,dressing_id INTEGER,position INTEGER )" );
        this.database.database.execute( "CREATE INDEX themes_dressing_id_idx ON themes(dressing_id ASC)" );
        // is_default is indexed because findThemes can filter on it.
        this.database.database.execute( "CREATE INDEX themes_is_default_idx ON themes(is_default ASC)" );

        //region TEMPORARY TABLE
        this.database.database.execute( "CREATE TABLE TempThemeTagLinks (_id INTEGER PRIMARY KEY,theme_id INTEGER,category INTEGER )" );
        // Holds one row per theme matched in a tag category, together with that category's index;
        // it is refilled on each search that filters on tags.
        this.database.database.execute( "CREATE INDEX TempThemeTagLinks_theme_id_idx ON TempThemeTagLinks(theme_id ASC)" );
        //endregion
    }

    /**
     * Drops both tables, so clearAll recreates the helper table along with themes.
     */
    @Override protected final void recreateTable( final boolean lastUpdateDate ) { TableUtils.dropTable( this.database.database , "themes" , lastUpdateDate ); TableUtils.dropTable( this.database.database , "TempThemeTagLinks" , lastUpdateDate ); }

    @Override public final Flowable<TableRows> prepareUpdates( final Flowable<MapParameters> attributesRefresh ) { return attributesRefresh.map( ThemeContentMapper.getInstance() ); }

    @Override public final String getTableName() { return "themes"; }

    @Override public final List<Pair<String, String>> getTableColumns() { return Lists.newArrayList(); }

    //region QUERIES
    @Override public final PropertyCache findThemes
    (
        final Optional<Long> id ,
        final long dressingId ,
        final Optional<List<List<Long>>> tagIds ,
        final Optional<String> name ,
        final boolean shouldFilterOnDefault,
        final PartSearchType searchType,
        final SortingOrder sorting
    )
    {
        // An absent or empty outer list skips both the helper table and the EXISTS clause further
        // down.
        final boolean shouldFilterOnTags = tagIds.isPresent() && !tagIds.get().isEmpty();

        if ( shouldFilterOnTags )
        {
            // Clears the rows left by an earlier tag search first, because the EXISTS clause reads
            // this table by theme id and would otherwise count stale rows for the same theme.
            this.database.database.delete( "TempThemeTagLinks" , null );

            // Fills the temporary table with the themes matching the tags of each category, along with the category index.
            QueryBuilder insertTagQuery = null;
            // Example: tagIds [[1,2],[5]] builds one select of theme_id with the constant 0 for
            // tags 1 or 2, and one with the constant 1 for tag 5. Both go over shade tag links
            // joined to theme links by shade id.
            for ( int categoryIndex = 0 ; categoryIndex < tagIds.get().size() ; categoryIndex++ )
            {
                final List<Long> categoryTagIds = tagIds.get().get( categoryIndex );

                QueryBuilder queryBuilder = QueryBuilder
                .create( 60 )
                .select( "theme_links" , true , "theme_id" )
                .selectLong( categoryIndex , false )
                .from( "tag_links" )
                .join
                (
                    new QueryBuilder.Join( "theme_links" , "shade_id" , "tag_links" , "taggable_id" )
                        .where( "tag_links" , "taggable_type" , Taggable.TaggableType.SHADES.dbValue )
                )
                .whereIn( "tag_links" , "tag_id" , categoryTagIds );

                // The first builder stays the accumulator: each later category is appended to it
                // with union, and insertTagQuery keeps pointing at that first builder.
                if ( insertTagQuery != null ) { insertTagQuery.union( queryBuilder ); queryBuilder = insertTagQuery; }
                insertTagQuery = queryBuilder;
            }
            // The outer list is not empty at this point, so the loop has run. The combined select
            // fills theme_id and category in one INSERT statement.
            if ( insertTagQuery != null )
            {
                this.database.database.execute
                (
                    QueryBuilder.create( 1000 ).insertInto
                    (
                        "TempThemeTagLinks" ,
                        insertTagQuery ,
                        "theme_id" ,
                        "category"
                    ).toString()
                );
            }
        }

        final QueryBuilder builder = QueryBuilder.create( 600 );
        // CLASSIC reads every themes column, IDS_ONLY reads only _id, and FOR_COUNT reads a count
        // of _id. Any other type throws here, after the helper table has already been filled.
        switch ( searchType )
        {
            case CLASSIC: builder.select( "themes" , true ); break;
            case IDS_ONLY: builder.select( "themes" , true , "_id" ); break;
            case FOR_COUNT: builder.selectCount( "themes" , "_id" , true ); break;
            default: throw new IllegalArgumentException( "Unsupported theme request type : " + searchType );
        }

        builder.from( "themes" );

        // If needed, filters on the given Name.
        if ( name.isPresent() && !name.get().isEmpty() )
        {
            builder
                .join( new QueryBuilder.Join( "theme_links" , "theme_id" , "themes" , "_id" ) )
                .join( new QueryBuilder.Join( "shades" , "_id" , "theme_links" , "shade_id" ) )
                .where
                    (
                        QueryBuilder.Conditions
                            .forOr()
                            .whereLike( "shades" , "name" , name.get() )
                            .whereLike( "shades" , "reference" , name.get() )
                            .whereLike( "themes" , "name" , name.get() )
                    );
        }

        // Keeps the themes matched in at least as many categories as requested. It comes after the
        // name joins, because the builder writes clauses in call order.
        if ( shouldFilterOnTags )
        {
            // This is a correlated subquery: the helper rows of the current theme are grouped by
            // theme id and compared against tagIds.size(), which is 2 in the example above.
            builder.whereExists
            (
                QueryBuilder.create( 80 )
                .select( "TempThemeTagLinks" , true , "category" )
                .from( "TempThemeTagLinks" )
                .whereEqualsColumn( "TempThemeTagLinks" , "theme_id" , "themes" , "_id" )
                .groupBy( "TempThemeTagLinks" , "theme_id" )
                .having( QueryBuilder.Comparison.MORE_OR_EQUAL , tagIds.get().size() )
            );
        }

        // If needed, filters on the given ID.
        if ( id.isPresent() ) { builder.where( "themes" , "_id" , id.get() ); }

        // Filter in the given dressing.
        builder.where( "themes" , "dressing_id" , dressingId );

        // If needed, filters on the given default setting .
        if ( shouldFilterOnDefault ) { builder.where( "themes" , "is_default" , Boolean.valueOf( true ) ); }

        // POSITION, NAME_DSC, PRICE_ASC and PRICE_DSC each get their own order; every other value,
        // including NAME_ASC, sorts by name ascending.
        switch ( sorting )
        {
            case POSITION        : builder.orderBy( "themes" , "position" , QueryBuilder.Direction.ASC ); break;
            case NAME_DSC        : builder.orderBy( "themes" , "name" , QueryBuilder.Direction.DESC ); break;
            case PRICE_ASC  : builder.orderBy( "themes" , "price" , QueryBuilder.Direction.ASC ); break;
            case PRICE_DSC   : builder.orderBy( "themes" , "price" , QueryBuilder.Direction.DESC ); break;
            default              : builder.orderBy( "themes" , "name" , QueryBuilder.Direction.ASC ); break;
        }

        // The reader types columns by position. For CLASSIC the types follow the seven themes
        // columns _id, name, reference, price, is_default, dressing_id and position. A count is
        // read as a single LONG, just like the ids.
        final DataType[] dataTypes;
        switch ( searchType )
        {
            case CLASSIC:
                dataTypes = new DataType[]{ DataType.LONG , DataType.STRING , DataType.STRING , DataType.BIG_DECIMAL , DataType.BOOLEAN , DataType.LONG , DataType.LONG };
                break;

            case IDS_ONLY:
            case FOR_COUNT:
                dataTypes = new DataType[]{ DataType.LONG };
                break;

            default: throw new IllegalArgumentException( "Unsupported theme request type : " + searchType );
        }

        return this.database.database.query( builder.toString() , dataTypes );
    }

    @Override
    public final PropertyCache findThemePrices( final long dressingId )
    {
        // Selects a row count and the price column for the themes of the dressing, read as LONG
        // and then DOUBLE.
        return this.database.database.query
        (
            QueryBuilder
                .create( 350 )
                .selectCount( "*" , false )
                .select( "themes" , false , "price" )
                .from( "themes" )
                .where( "themes" , "dressing_id" , dressingId )
                .toString() ,
            DataType.LONG , DataType.DOUBLE
        );
    }
    //endregion
}
