/*
 * Keeps the tag_links table, which links a tag id to a taggable id and type. clearAll creates it
 * with two indexes whose SQL comes from TagLinkIndexes, and recreateTable drops it. prepareUpdates
 * maps each server map to one row through TagLinkContentMapper, which lowercases taggable_type.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.database.schema.tables.TagLinkIndexes;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;

/**
 * Specialization of {@link BaseTable} for the tag_links table.
 * @see BaseTable
 */
public final class TagLinkTable extends BaseTable
{
    /**
     * Default Constructor.
     * @param database      Database Instance used for SQL Queries.
     * @param dataLayerType Target Data Layer.
     */
    public TagLinkTable( final CacheDatabase database , final DataLayerFactory.DataLayerType dataLayerType ) { super( database , dataLayerType ); }

    @Override
    public final void clearAll()
    {
        // CREATE TABLE has no IF NOT EXISTS here, so the table must already be gone, as it is
        // after recreateTable.
        this.database.database.execute( "CREATE TABLE tag_links (_id INTEGER PRIMARY KEY,tag_id INTEGER,taggable_id INTEGER,taggable_type TEXT )" );

        this.database.database.execute( TagLinkIndexes.taggableIndex );
        this.database.database.execute( TagLinkIndexes.tagIdIndex );
    }

    @Override protected final void recreateTable( final boolean lastUpdateDate ) { TableUtils.dropTable( this.database.database , "tag_links" , lastUpdateDate ); }

    /**
     * TagTable and ThemeTable later join these rows, keeping only those whose taggable_type equals
     * the shades value.
     */
    @Override public final Flowable<TableRows> prepareUpdates( final Flowable<MapParameters> attributesRefresh ) { return attributesRefresh.map( TagLinkContentMapper.getInstance() ); }

    @Override public final String getTableName() { return "tag_links"; }

    @Override public final List<Pair<String, String>> getTableColumns() { return Lists.newArrayList(); }
}
