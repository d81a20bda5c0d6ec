/*
 * Converts one synced option-item entity, held in a MapParameters, into a single row for the
 * option_items table. OptionItemsTable.prepareUpdates maps each incoming entity through this one
 * shared, stateless instance.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class OptionItemsRowMapper implements Function
{
  private static final OptionItemsRowMapper INSTANCE = new OptionItemsRowMapper();

  private OptionItemsRowMapper() {}

  public static Function getInstance() {
    return INSTANCE;
  }

  @Override
  public Object apply(Object o)
  {
    MapParameters input = (MapParameters)o;
    List rowValues = new ArrayList();
    TypedValues values = new TypedValues();
    values.putLong("_id", input.getNullableLong("id"));
    // link_type falls back to an empty string when the key is absent. Every other column keeps
    // whatever the nullable getter returns, and id is copied into the _id column.
    values.putString("link_type", input.getStringOrDefault("link_type", ""));
    values.putString("furniture_reference", input.getNullableString("furniture_reference"));
    values.putString("item_reference", input.getNullableString("item_reference"));
    values.putString("item_categories", input.getNullableString("item_categories"));
    rowValues.add(values);
    return new TableRows("option_items", rowValues);
  }
}
