/*
 * Owns price_configuration_links, which pairs a price-configurable object (given by type and id)
 * with a price configuration id. A synced entity becomes one row if its type parses as a
 * ConfigurableType; otherwise it becomes an empty row group. selectByConfigurables returns the
 * configuration ids for a list of configurables, filtering on the same type and id columns covered
 * by the composite index.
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
import com.talrerel.osmose.core.c.d.search.PriceSearches;
import com.talrerel.osmose.core.model.enums.prices.ConfigurableType;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PriceConfigurationLinksTable extends BaseTable
  implements PriceSearches
{
  public PriceConfigurationLinksTable(CacheDatabase db, DataLayerFactory.DataLayerType currentDataLayer)
  {
    super(db, currentDataLayer);
  }

  @Override
  public void clearAll()
  {
    this.database.database.execute("CREATE TABLE price_configuration_links (_id INTEGER PRIMARY KEY,price_configurable_id INTEGER,price_configurable_type TEXT,price_configuration_id INTEGER )");

    // The composite index puts type first, matching the equality on type followed by the IN on ids
    // in selectByConfigurables.
    this.database.database.execute("CREATE INDEX price_configuration_links_price_configurable_typeprice_configurable_id_idx ON price_configuration_links(price_configurable_type,price_configurable_id)");
  }

  @Override
  protected void recreateTable(boolean debug)
  {
    TableUtils.dropTable(this.database.database, "price_configuration_links", debug);
  }

  @Override
  public Flowable<TableRows> prepareUpdates(Flowable<MapParameters> mappedEntities)
  {
    return mappedEntities.map(params -> {
      List rows = new ArrayList();

      ConfigurableType type = null;
      try {
        type = ConfigurableType.safeFromValue(params.getNullableString("price_configurable_type"));
      } catch (IllegalArgumentException e) {
        // An unrecognized type yields a TableRows with no rows, so the entity is skipped without
        // stopping the stream.
        return new TableRows("price_configuration_links", Collections.emptyList());
      }
      TypedValues values = new TypedValues();
      values.putLong("_id", params.getNullableLong("id"));
      values.putLong("price_configurable_id", params.getNullableLong("price_configurable_id"));
      // Stores the enum's serverValue rather than the raw input string, which is the same form
      // selectByConfigurables filters on.
      values.putString("price_configurable_type", type.serverValue());
      values.putLong("price_configuration_id", params.getNullableLong("price_configuration_id"));
      rows.add(values);
      return new TableRows("price_configuration_links", rows);
    });
  }

  @Override
  public String getTableName()
  {
    return "price_configuration_links";
  }

  @Override
  public List<Pair<String, String>> getTableColumns()
  {
    return Lists.newArrayList();
  }

  @Override
  public PropertyCache selectByConfigurables(List<PriceConfigurable.PriceConfigurableInfo> priceConfigurables)
  {
    // Only the first configurable's type is read, while every id is collected. For [(A, 3), (A,
    // 5)], the query filters type A with ids IN(3, 5).
    String type = null;
    List ids = Lists.newArrayListWithCapacity(priceConfigurables.size());
    for (PriceConfigurable.PriceConfigurableInfo configurable : priceConfigurables) {
      if (type == null) {
        type = configurable.type().serverValue();
      }
      ids.add(Long.valueOf(configurable.id()));
    }

    // Rows come back as price_configurable_id and price_configuration_id pairs, ordered by _id
    // ascending.
    String statement = QueryBuilder.create(40)
            .select("price_configuration_links", false, new String[] { "price_configurable_id", "price_configuration_id" })
            .from(new String[] { "price_configuration_links" })
            .where("price_configuration_links", "price_configurable_type", type)
            .whereIn("price_configuration_links", "price_configurable_id", ids)
            .orderBy("price_configuration_links", "_id", QueryBuilder.Direction.ASC)
            .toString();

    return this.database.database.query(statement, new CursorReader.DataType[] { CursorReader.DataType.LONG, CursorReader.DataType.LONG });
  }
}
