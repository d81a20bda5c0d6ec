/*
 * Turns one synced record into a single-row TableRows for furniture_variants, copying id to _id
 * along with name, reference and position. Missing name and reference become empty strings.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class FurnitureVariantsMapper implements Function {

  private static final FurnitureVariantsMapper instance =
      new FurnitureVariantsMapper();

  private FurnitureVariantsMapper() {}

  public static Function getInstance() {
    return instance;
  }

  @Override
  public final Object apply(Object o) {
    final MapParameters modelObject = (MapParameters) o;
    final List<TypedValues> result = new ArrayList<>();
    TypedValues values = new TypedValues();
    values.putLong("_id", modelObject.getNullableLong("id"));
    values.putString("name", modelObject.getStringOrDefault("name", ""));
    values.putString(
        "reference", modelObject.getStringOrDefault("reference", ""));
    // A missing position becomes 0.
    values.putLong(
        "position", modelObject.getLongOrDefault("position", 0L));
    result.add(values);
    // This name must equal FurnitureVariantsTable.getTableName.
    return new TableRows("furniture_variants", result);
  }
}
