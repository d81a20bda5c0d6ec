/*
 * Owns the options table: it creates the table and its option-item index, drops it, maps synced
 * entities through OptionsRowMapper, and loads the options for a set of option items.
 * selectByOptionItemIds returns a PropertyCache whose reader types must stay aligned, position by
 * position, with the column order in the CREATE TABLE statement.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.database.schema.tables.OptionIndexes;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.UserSearches;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.Collection;
import java.util.List;

public final class OptionsTable extends BaseTable
  implements UserSearches
{
  public OptionsTable(CacheDatabase db, DataLayerFactory.DataLayerType currentDataLayer)
  {
    super(db, currentDataLayer);
  }

  @Override
  public void clearAll()
  {
    // Column order here fixes the positions the reader types in selectByOptionItemIds rely on.
    // Adding or moving a column means updating that array too.
    this.database.database.execute("CREATE TABLE options (_id INTEGER PRIMARY KEY,option_item_id TEXT,variant_reference TEXT,shade_references TEXT,c_string_1 TEXT,c_string_2 TEXT,c_string_3 TEXT,c_string_4 TEXT,c_string_5 TEXT,c_number_1 REAL,c_number_2 REAL,c_number_3 REAL,c_number_4 REAL,c_number_5 REAL,price REAL,ecotax REAL,reference TEXT )");

    this.database.database.execute(OptionIndexes.optionItemIndex);
  }

  @Override
  protected void recreateTable(boolean debug)
  {
    TableUtils.dropTable(this.database.database, "options", debug);
  }

  @Override
  public Flowable<TableRows> prepareUpdates(Flowable<MapParameters> mappedEntities)
  {
    return mappedEntities.map(OptionsRowMapper.getInstance());
  }

  @Override
  public String getTableName()
  {
    return "options";
  }

  @Override
  public List<Pair<String, String>> getTableColumns()
  {
    return Lists.newArrayList();
  }

  @Override
  public PropertyCache selectByOptionItemIds(Collection<Long> optionItemIds)
  {
    // No columns are named. The reader types below cover all 17 table columns in declaration
    // order.
    String statement = QueryBuilder.create(40)
            .select("options", false, new String[0])
            .from(new String[] { "options" })
            .whereIn("options", "option_item_id", optionItemIds)
            .toString();

    // The types run as follows: _id and option_item_id as LONG, seven STRING columns through
    // c_string_5, the five c_number columns as DOUBLE, price and ecotax as BIG_DECIMAL, and
    // reference as STRING.
    return this.database.database.query(statement,
            new CursorReader.DataType[] { CursorReader.DataType.LONG, CursorReader.DataType.LONG, CursorReader.DataType.STRING, CursorReader.DataType.STRING, CursorReader.DataType.STRING, CursorReader.DataType.STRING, CursorReader.DataType.STRING, CursorReader.DataType.STRING, CursorReader.DataType.STRING, CursorReader.DataType.DOUBLE, CursorReader.DataType.DOUBLE, CursorReader.DataType.DOUBLE, CursorReader.DataType.DOUBLE, CursorReader.DataType.DOUBLE, CursorReader.DataType.BIG_DECIMAL, CursorReader.DataType.BIG_DECIMAL, CursorReader.DataType.STRING });
  }
}
