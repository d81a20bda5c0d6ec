/*
 * Converts one synced option entity, held in MapParameters, into a single row for the options
 * table. OptionsTable.prepareUpdates uses it through one shared, stateless instance. Each input
 * key goes to the column of the same name, except id, which becomes _id. Every value is read
 * through the nullable getters.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class OptionsRowMapper implements Function
{
  private static final OptionsRowMapper INSTANCE = new OptionsRowMapper();

  private OptionsRowMapper() {}

  public static Function getInstance() {
    return INSTANCE;
  }

  @Override
  public Object apply(Object o)
  {
    MapParameters input = (MapParameters)o;
    List rowValues = new ArrayList();
    TypedValues values = new TypedValues();
    // option_item_id is written as a long. OptionsTable.selectByOptionItemIds filters on it using
    // the ids of option_items rows.
    values.putLong("_id", input.getNullableLong("id"));
    values.putLong("option_item_id", input.getNullableLong("option_item_id"));
    values.putString("variant_reference", input.getNullableString("variant_reference"));
    values.putString("shade_references", input.getNullableString("shade_references"));
    values.putString("c_string_1", input.getNullableString("c_string_1"));
    values.putString("c_string_2", input.getNullableString("c_string_2"));
    values.putString("c_string_3", input.getNullableString("c_string_3"));
    values.putString("c_string_4", input.getNullableString("c_string_4"));
    values.putString("c_string_5", input.getNullableString("c_string_5"));
    // The five c_number values, price and ecotax all go through putDouble, while OptionsTable
    // reads price and ecotax back as BIG_DECIMAL.
    values.putDouble("c_number_1", input.getNullableDouble("c_number_1"));
    values.putDouble("c_number_2", input.getNullableDouble("c_number_2"));
    values.putDouble("c_number_3", input.getNullableDouble("c_number_3"));
    values.putDouble("c_number_4", input.getNullableDouble("c_number_4"));
    values.putDouble("c_number_5", input.getNullableDouble("c_number_5"));
    values.putDouble("price", input.getNullableDouble("price"));
    values.putDouble("ecotax", input.getNullableDouble("ecotax"));
    values.putString("reference", input.getNullableString("reference"));
    rowValues.add(values);
    return new TableRows("options", rowValues);
  }
}
