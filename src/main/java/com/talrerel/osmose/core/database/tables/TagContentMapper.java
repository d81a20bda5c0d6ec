package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts {@link MapParameters} received from the server into the {@link TableRows} of the tags table.
 */
final class TagContentMapper implements Function<MapParameters, TableRows>
{
    /**
     * Unique instance of this Singleton.
     */
    private static final TagContentMapper INSTANCE = new TagContentMapper();

    /**
     * Default Constructor.
     */
    private TagContentMapper() {}

    /**
     * Special accessor of the Singleton's Instance.
     * @return Unique instance of this Singleton.
     */
    public static Function<MapParameters, TableRows> getInstance() { return TagContentMapper.INSTANCE; }

    @Override
    public final TableRows apply( final MapParameters map )
    {
        // Always yields exactly one row per server map.
        final List<TypedValues> result = new ArrayList<>();

        final TypedValues data = new TypedValues();
        // The server's id becomes the _id primary key. Missing values are passed on as nullable
        // instead of failing.
        data.putLong( "_id" , map.getNullableLong( "id" ) );
        data.putString( "name" , map.getNullableString( "name" ) );
        data.putLong( "catalog_id" , map.getNullableLong( "catalog_id" ) );
        data.putLong( "position" , map.getNullableLong( "position" ) );

        result.add( data );

        return new TableRows( "tags" , result );
    }
}
