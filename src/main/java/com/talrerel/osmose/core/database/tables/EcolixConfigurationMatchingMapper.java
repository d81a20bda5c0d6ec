/*
 * Converts one synced record into a single-row TableRows for ecolix_configuration_matching,
 * copying id into _id along with the furniture, theme and option ids. One shared stateless
 * instance is handed to Flowable.map by the table class.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class EcolixConfigurationMatchingMapper implements Function {

  private static final EcolixConfigurationMatchingMapper instance =
      new EcolixConfigurationMatchingMapper();

  private EcolixConfigurationMatchingMapper() {}

  public static Function getInstance() {
    return instance;
  }

  @Override
  public final Object apply(Object o) {
    // The input must be a MapParameters; any other type fails here with ClassCastException.
    final MapParameters modelObject = (MapParameters) o;
    final List<TypedValues> result = new ArrayList<>();
    TypedValues values = new TypedValues();
    values.putLong("_id", modelObject.getNullableLong("id"));
    values.putLong(
        "furniture_id", modelObject.getNullableLong("furniture_id"));
    values.putLong("theme_id", modelObject.getNullableLong("theme_id"));
    values.putLong(
        "ecolix_option_id", modelObject.getNullableLong("ecolix_option_id"));
    result.add(values);
    // This name must equal EcolixConfigurationMatchingTable.getTableName for the rows to reach
    // that table.
    return new TableRows("ecolix_configuration_matching", result);
  }
}
