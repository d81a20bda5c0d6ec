/*
 * Keeps the theme_links table, which ties a theme to a zone and a shade, and looks up links by
 * theme id. Creating the table, dropping it and mapping server data through ThemeLinkContentMapper
 * follow the same pattern as the other tables. findThemeLinks joins shades and returns a
 * PropertyCache whose columns depend on the search type.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.ShadeSearches;
import com.talrerel.osmose.core.sync.CursorReader.DataType;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.Collection;
import java.util.List;

public final class ThemeLinkTable extends BaseTable implements ShadeSearches
{
    public ThemeLinkTable( final CacheDatabase database , final DataLayerFactory.DataLayerType dataLayerType ) { super( database , dataLayerType ); }

    @Override
    public final void clearAll()
    {
        this.database.database.execute( "CREATE TABLE theme_links (_id INTEGER PRIMARY KEY,theme_id INTEGER,zone_id INTEGER,shade_id INTEGER )" );

        // theme_id is indexed because findThemeLinks filters on it.
        this.database.database.execute( "CREATE INDEX theme_links_theme_id_idx ON theme_links(theme_id ASC)" );
        this.database.database.execute( "CREATE INDEX theme_links_zone_id_idx ON theme_links(zone_id ASC)" );
    }

    @Override protected final void recreateTable( final boolean lastUpdateDate ) { TableUtils.dropTable( this.database.database , "theme_links" , lastUpdateDate ); }

    @Override public final Flowable<TableRows> prepareUpdates( final Flowable<MapParameters> attributesRefresh ) { return attributesRefresh.map( ThemeLinkContentMapper.getInstance() ); }

    @Override public final String getTableName() { return "theme_links"; }

    @Override public final List<Pair<String, String>> getTableColumns() { return Lists.newArrayList(); }

    //region QUERIES
    @Override
    public final PropertyCache findThemeLinks( final Collection<Long> themeIds , ShadeSearches.ShadeSearchType searchType )
    {
        final QueryBuilder builder = QueryBuilder.create( 300 );
        // SHADE_IDS_ONLY reads only the shade column, while CLASSIC reads every theme_links column
        // plus three shade columns. Any other type throws here, before any SQL runs.
        switch ( searchType )
        {
            case SHADE_IDS_ONLY: builder.select( "theme_links" , true , "shade_id" ); break;
            case CLASSIC: builder.select( "theme_links" , true ).select( "shades" , false , "reference" , "categories" , "family" ); break;
            default: throw new IllegalArgumentException( "Unsupported theme link request type : " + searchType );
        }
        // The shades join is added in both modes, even when no shade column is read, and links are
        // kept only for the given theme ids.
        builder
            .from( "theme_links" )
            .join( new QueryBuilder.Join( "shades" , "_id" , "theme_links" , "shade_id" ) )
            .whereIn( "theme_links" , "theme_id" , themeIds );

        final DataType[] dataTypes;
        // The reader types columns by position, so this switch must match the select order above.
        // For CLASSIC that is four LONG values for _id, theme_id, zone_id and shade_id, then
        // reference, categories and family as STRING.
        switch ( searchType )
        {
            case CLASSIC:
                dataTypes = new DataType[]{ DataType.LONG , DataType.LONG , DataType.LONG , DataType.LONG , DataType.STRING , DataType.STRING , DataType.STRING };
                break;

            case SHADE_IDS_ONLY:
                dataTypes = new DataType[]{ DataType.LONG };
                break;

            default: throw new IllegalArgumentException( "Unsupported theme link request type : " + searchType );
        }

        return this.database.database.query( builder.toString() , dataTypes );
    }
    //endregion
}
