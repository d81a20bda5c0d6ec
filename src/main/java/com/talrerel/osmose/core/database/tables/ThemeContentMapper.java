package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts {@link MapParameters} received from the server into the {@link TableRows} of the themes table.
 */
final class ThemeContentMapper implements Function<MapParameters, TableRows>
{
    /**
     * Unique instance of this Singleton.
     */
    private static final ThemeContentMapper INSTANCE = new ThemeContentMapper();

    /**
     * Default Constructor.
     */
    private ThemeContentMapper() {}

    /**
     * Special accessor of the Singleton's Instance.
     * @return Unique instance of this Singleton.
     */
    public static Function<MapParameters,TableRows> getInstance() { return ThemeContentMapper.INSTANCE; }

    @Override
    public final TableRows apply( final MapParameters params )
    {
        // One row per server map.
        final List<TypedValues> result = new ArrayList<>();

        final TypedValues data = new TypedValues();
        data.putLong( "_id" , params.getNullableLong( "id" ) );
        data.putString( "name" , params.getNullableString( "name" ) );
        data.putString( "reference" , params.getNullableString( "reference" ) );
        data.putDouble( "price" , params.getNullableDouble( "price" ) );
        // A missing is_default is stored as false, so a search with shouldFilterOnDefault excludes
        // such themes.
        data.putBoolean( "is_default" , Boolean.valueOf( params.getBoolean( "is_default" , false ) ) );
        data.putLong( "dressing_id" , params.getNullableLong( "dressing_id" ) );
        // A missing position becomes 0 rather than null. Under POSITION sorting those themes come
        // before any with a positive position.
        data.putLong( "position" , Long.valueOf( params.getLongOrDefault( "position" , 0L ) ) );

        result.add( data );

        return new TableRows( "themes" , result );
    }
}
