/*
 * Converts one incoming category parameter map into a single row for the categories table, filling
 * each column either from its own key or from a default. A singleton instance is handed to
 * Flowable.map by CategoryTable.prepareUpdates. The values it writes are the ones
 * CategoryTable.toCategory later reads back by column position.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.util.PhotoStyle;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class CategoryMapper implements Function<MapParameters, TableRows> {
  private static final CategoryMapper INSTANCE = new CategoryMapper();

  private CategoryMapper() {
    super();
  }

  public static Function<MapParameters, TableRows> getInstance() {
    return CategoryMapper.INSTANCE;
  }

  @Override
  public TableRows apply(final MapParameters parameters) {
    final List<TypedValues> categories = new ArrayList<>();
    final TypedValues values = new TypedValues();
    values.putLong("_id", parameters.getNullableLong("id"));
    values.putLong(
        "parent_id", parameters.getNullableLong("parent_id"));
    values.putString("name", parameters.getNullableString("name"));
    values.putBoolean(
        "has_furnitures",
        parameters.getBoolean("has_furnitures", false));
    values.putBoolean(
        "has_captures", parameters.getBoolean("has_captures", false));
    values.putBoolean(
        "main_category",
        parameters.getBoolean("main_category", false));
    values.putLong(
        "catalog_id", parameters.getNullableLong("catalog_id"));
    // The position column is filled from the incoming key "position2", not from a key named
    // "position".
    values.putLong("position", parameters.getNullableLong("position2"));
    values.putString(
        "short_name", parameters.getNullableString("short_name"));
    values.putString(
        "subtitle", parameters.getNullableString("subtitle"));
    // When photo_scale_policy is absent, PhotoStyle.PARENT_POLICY's server value is used instead.
    // Either way the result is lowercased before it is stored. On read, toCategory maps a null or
    // empty stored value back to PARENT_POLICY.
    values.putString(
        "photo_style",
        parameters
            .getStringOrDefault(
                "photo_scale_policy",
                PhotoStyle.PARENT_POLICY.serverValue())
            .toLowerCase());
    values.putBoolean(
        "is_parametric_entry_point",
        parameters.getBoolean("is_parametric_entry_point", false));
    // A missing children_order is passed as an empty string to SortingOrder.safeFromValue. The
    // value stored is the server value of whatever order that call returns, and toCategory later
    // parses it with SortingOrder.fromValue.
    values.putString(
        "children_order",
        SortingOrder.safeFromValue(
                parameters.getStringOrDefault("children_order", ""))
            .serverValue());

    categories.add(values);
    return new TableRows("categories", categories);
  }
}
