/*
 * Owns the option_items table of the cache database: it creates the table with its index, drops
 * it, turns synced entities into rows and queries it. Incoming entities go through
 * OptionItemsRowMapper, one row per entity. selectItems reads rows back filtered by link type, and
 * optionally by item references and categories. The result is a PropertyCache whose four reader
 * types follow the order of the selected columns.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.database.schema.tables.OptionItemIndexes;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.TextSearches;
import com.talrerel.osmose.core.loaders.OptionableLinker;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.Collection;
import java.util.List;

public final class OptionItemsTable extends BaseTable
  implements TextSearches
{
  public OptionItemsTable(CacheDatabase db, DataLayerFactory.DataLayerType currentDataLayer)
  {
    super(db, currentDataLayer);
  }

  @Override
  public void clearAll()
  {
    // Creates the table and then the index from OptionItemIndexes. The index statement needs the
    // table to exist, so the order matters.
    this.database.database.execute("CREATE TABLE option_items (_id INTEGER PRIMARY KEY,link_type TEXT,furniture_reference TEXT,item_reference TEXT,item_categories TEXT )");

    this.database.database.execute(OptionItemIndexes.itemReferenceIndex);
  }

  @Override
  protected void recreateTable(boolean debug)
  {
    TableUtils.dropTable(this.database.database, "option_items", debug);
  }

  @Override
  public Flowable<TableRows> prepareUpdates(Flowable<MapParameters> mappedEntities)
  {
    return mappedEntities.map(OptionItemsRowMapper.getInstance());
  }

  @Override
  public String getTableName()
  {
    return "option_items";
  }

  @Override
  public List<Pair<String, String>> getTableColumns()
  {
    return Lists.newArrayList();
  }

  @Override
  public PropertyCache selectItems(OptionableLinker.OptionableType linkType, Collection<String> itemReferences, Collection<String> itemCategories)
  {
    // The select list order (_id, item_reference, item_categories, furniture_reference) must match
    // the LONG, STRING, STRING, STRING reader types passed to query at the end.
    QueryBuilder builder = QueryBuilder.create(200)
            .select("option_items", false, new String[] { "_id", "item_reference", "item_categories", "furniture_reference" })
            .from(new String[] { "option_items" })
            .where("option_items", "link_type", linkType.dbValue());

    // With references [A, B] and categories [C], the filters become link_type equal to the type's
    // dbValue, then (item_reference IN(A, B) OR item_reference IS NULL), then item_categories
    // IN(C). With references but no categories, a plain IN on item_reference is used. With no
    // references, no reference filter is added at all.
    if (!itemReferences.isEmpty()) {
      if (itemCategories.isEmpty()) {
        builder.whereIn("option_items", "item_reference", itemReferences);
      }
      else
      {
        // Matches the given references as well as rows without any reference
        builder.sql.append(builder.hasCondition ? " AND (" : " WHERE (");

        QueryBuilder.appendColumn(builder.sql, "option_items", "item_reference").append(" IN(");
        QueryBuilder.appendValues(builder.sql, itemReferences);

        builder.sql.append(") OR ");
        QueryBuilder.appendColumn(builder.sql, "option_items", "item_reference");
        builder.sql.append(" IS NULL)");

        // The clause was appended straight to sql, so the flag checked above is set by hand. A
        // later condition added through the builder is then joined with AND instead of opening a
        // second WHERE.
        builder.hasCondition = true;
      }
    }
    if (!itemCategories.isEmpty()) {
      builder.whereIn("option_items", "item_categories", itemCategories);
    }

    return this.database.database.query(builder.toString(), new CursorReader.DataType[] { CursorReader.DataType.LONG, CursorReader.DataType.STRING, CursorReader.DataType.STRING, CursorReader.DataType.STRING });
  }
}
