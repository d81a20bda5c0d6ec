package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts {@link MapParameters} received from the server into the {@link TableRows} of the theme_links table.
 */
final class ThemeLinkContentMapper implements Function<MapParameters, TableRows>
{
    /**
     * Unique instance of this Singleton.
     */
    private static final ThemeLinkContentMapper INSTANCE = new ThemeLinkContentMapper();

    /**
     * Default Constructor.
     */
    private ThemeLinkContentMapper() {}

    /**
     * Special accessor of the Singleton's Instance.
     * @return Unique instance of this Singleton.
     */
    public static Function<MapParameters, TableRows> getInstance() { return ThemeLinkContentMapper.INSTANCE; }

    @Override
    public final TableRows apply( final MapParameters map )
    {
        // Always one row per server map.
        final List<TypedValues> result = new ArrayList<>();

        final TypedValues data = new TypedValues();
        // All four values are nullable longs copied under the same names, except that the server's
        // id is stored as _id.
        data.putLong( "_id" , map.getNullableLong( "id" ) );
        data.putLong( "theme_id" , map.getNullableLong( "theme_id" ) );
        data.putLong( "zone_id" , map.getNullableLong( "zone_id" ) );
        data.putLong( "shade_id" , map.getNullableLong( "shade_id" ) );

        result.add( data );

        return new TableRows( "theme_links" , result );
    }
}
