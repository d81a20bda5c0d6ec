/*
 * Owns the price_configuration table, which stores a variable and an application value per
 * configuration id. A synced entity is kept only when both values parse into the Variable and
 * Application enums, and it is stored by their server values. selectById reads one configuration
 * back by _id as a PropertyCache of three columns.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.ObjectSearches;
import com.talrerel.osmose.core.model.enums.prices.Application;
import com.talrerel.osmose.core.model.enums.prices.Variable;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PriceConfigurationTable extends BaseTable
  implements ObjectSearches
{
  public PriceConfigurationTable(CacheDatabase db, DataLayerFactory.DataLayerType currentDataLayer)
  {
    super(db, currentDataLayer);
  }

  @Override
  public void clearAll()
  {
    // No index is created beyond the _id primary key, which is the column selectById filters on.
    this.database.database.execute("CREATE TABLE price_configuration (_id INTEGER PRIMARY KEY,variable TEXT,application TEXT )");
  }

  @Override
  protected void recreateTable(boolean debug)
  {
    TableUtils.dropTable(this.database.database, "price_configuration", debug);
  }

  @Override
  public Flowable<TableRows> prepareUpdates(Flowable<MapParameters> mappedEntities)
  {
    return mappedEntities.map(params -> {
      List rows = new ArrayList();

      Variable variable = null;
      Application application = null;
      // If either value fails to parse, the IllegalArgumentException skips the rest of the block
      // and the entity is dropped.
      try {
        variable = Variable.safeFromValue(params.getNullableString("variable"));
        application = Application.safeFromValue(params.getNullableString("application"));
      } catch (IllegalArgumentException e) {
        // An empty row group keeps the stream going while writing nothing for this entity.
        return new TableRows("price_configuration", Collections.emptyList());
      }
      TypedValues values = new TypedValues();
      values.putLong("_id", params.getNullableLong("id"));
      // Both columns are stored through serverValue, as produced by the parsed enums rather than
      // copied from the input strings.
      values.putString("variable", variable.serverValue());
      values.putString("application", application.serverValue());
      rows.add(values);
      return new TableRows("price_configuration", rows);
    });
  }

  @Override
  public String getTableName()
  {
    return "price_configuration";
  }

  @Override
  public List<Pair<String, String>> getTableColumns()
  {
    return Lists.newArrayList();
  }

  @Override
  public PropertyCache selectById(long id)
  {
    // No columns are named. The LONG, STRING, STRING reader types cover _id, variable and
    // application in CREATE TABLE order.
    String statement = QueryBuilder.create(40)
            .select("price_configuration", false, new String[0])
            .from(new String[] { "price_configuration" })
            .where("price_configuration", "_id", Long.valueOf(id))
            .orderBy("price_configuration", "_id", QueryBuilder.Direction.ASC)
            .toString();

    return this.database.database.query(statement, new CursorReader.DataType[] { CursorReader.DataType.LONG, CursorReader.DataType.STRING, CursorReader.DataType.STRING });
  }
}
