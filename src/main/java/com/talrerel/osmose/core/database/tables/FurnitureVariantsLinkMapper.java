/*
 * Turns one synced record into a single-row TableRows for furniture_variants_link. It copies id to
 * _id, keeps furniture_id as is and writes furniture_variant_id into variant_id. is_default is
 * false when the record lacks it. One shared stateless instance is used.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class FurnitureVariantsLinkMapper implements Function {

  private static final FurnitureVariantsLinkMapper instance =
      new FurnitureVariantsLinkMapper();

  private FurnitureVariantsLinkMapper() {}

  public static Function getInstance() {
    return instance;
  }

  @Override
  public final Object apply(Object o) {
    final MapParameters modelObject = (MapParameters) o;
    final List<TypedValues> result = new ArrayList<>();
    TypedValues values = new TypedValues();
    values.putLong("_id", modelObject.getNullableLong("id"));
    values.putLong(
        "furniture_id", modelObject.getNullableLong("furniture_id"));
    values.putLong(
        "variant_id", modelObject.getNullableLong("furniture_variant_id"));
    values.putBoolean(
        "is_default", modelObject.getBoolean("is_default", false));
    result.add(values);
    return new TableRows("furniture_variants_link", result);
  }
}
