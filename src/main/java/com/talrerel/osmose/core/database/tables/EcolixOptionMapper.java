/*
 * Turns one synced option record into a single-row TableRows for ecolix_option. It renames id to
 * _id and copies fourteen other fields under the same keys. name, full_name and description fall
 * back to an empty string when absent, while the rest are read with the nullable getters. A single
 * stateless instance is shared through getInstance.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class EcolixOptionMapper implements Function {

  private static final EcolixOptionMapper instance = new EcolixOptionMapper();

  private EcolixOptionMapper() {}

  public static Function getInstance() {
    return instance;
  }

  @Override
  public final Object apply(Object o) {
    // The input must be a MapParameters; any other type fails with ClassCastException.
    final MapParameters modelObject = (MapParameters) o;
    final List<TypedValues> result = new ArrayList<>();
    TypedValues values = new TypedValues();
    values.putLong("_id", modelObject.getNullableLong("id"));
    values.putString("name", modelObject.getStringOrDefault("name", ""));
    values.putString(
        "full_name", modelObject.getStringOrDefault("full_name", ""));
    values.putString(
        "description", modelObject.getStringOrDefault("description", ""));
    values.putLong("catalog_id", modelObject.getNullableLong("catalog_id"));
    values.putString(
        "color_reference", modelObject.getNullableString("color_reference"));
    values.putLong(
        "current_article_id",
        modelObject.getNullableLong("current_article_id"));
    values.putLong("current_id", modelObject.getNullableLong("current_id"));
    values.putLong("parent_id", modelObject.getNullableLong("parent_id"));
    // Prices and the ecopart amount are written as doubles into REAL columns.
    values.putDouble("price", modelObject.getNullableDouble("price"));
    values.putDouble(
        "promo_price", modelObject.getNullableDouble("promo_price"));
    values.putString(
        "ecopart_code", modelObject.getNullableString("ecopart_code"));
    values.putString(
        "ecopart_rate_code",
        modelObject.getNullableString("ecopart_rate_code"));
    values.putDouble(
        "ecopart_amount", modelObject.getNullableDouble("ecopart_amount"));
    values.putString(
        "node_type", modelObject.getNullableString("node_type"));
    result.add(values);
    // This name must equal EcolixOptionTable.getTableName for the rows to land in that table.
    return new TableRows("ecolix_option", result);
  }
}
