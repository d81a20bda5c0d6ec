package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts {@link MapParameters} received from the server into the {@link TableRows} of the tag_links table.
 */
final class TagLinkContentMapper implements Function<MapParameters, TableRows>
{
    /**
     * Unique instance of this Singleton.
     */
    private static final TagLinkContentMapper INSTANCE = new TagLinkContentMapper();

    /**
     * Default Constructor.
     */
    private TagLinkContentMapper() {}

    /**
     * Special accessor of the Singleton's Instance.
     * @return Unique instance of this Singleton.
     */
    public static Function<MapParameters, TableRows> getInstance() { return TagLinkContentMapper.INSTANCE; }

    @Override
    public final TableRows apply( final MapParameters map )
    {
        final List<TypedValues> result = new ArrayList<>();

        final TypedValues data = new TypedValues();
        // Each server map produces one row, and null ids are stored as given.
        data.putLong( "_id" , map.getNullableLong( "id" ) );
        data.putLong( "tag_id" , map.getNullableLong( "tag_id" ) );
        data.putLong( "taggable_id" , map.getNullableLong( "taggable_id" ) );
        // A missing taggable_type falls back to an empty string, so toLowerCase has a value to
        // work on. Lowercasing stores every type in one case, whatever casing the server sends.
        data.putString( "taggable_type" , map.getStringOrDefault( "taggable_type" , "" ).toLowerCase() );

        result.add( data );

        return new TableRows( "tag_links" , result );
    }
}
