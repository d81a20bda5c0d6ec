/*
 * Converts one synced photo point entity into a single photo_points_of_information row. It copies
 * id into _id, and copies x, y, furniture_id and trend_id as nullable longs.
 * PhotoPointsOfInformationTable.prepareUpdates applies the shared, stateless instance to each
 * entity.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class PhotoPointsOfInformationRowMapper implements Function
{
  private static final PhotoPointsOfInformationRowMapper INSTANCE = new PhotoPointsOfInformationRowMapper();

  private PhotoPointsOfInformationRowMapper() {}

  public static Function getInstance() {
    return INSTANCE;
  }

  @Override
  public Object apply(Object o)
  {
    MapParameters input = (MapParameters)o;
    // The list holds exactly this one row, so each entity yields one TableRows.
    List rowValues = new ArrayList();
    TypedValues values = new TypedValues();
    values.putLong("_id", input.getNullableLong("id"));
    values.putLong("x", input.getNullableLong("x"));
    values.putLong("y", input.getNullableLong("y"));
    values.putLong("furniture_id", input.getNullableLong("furniture_id"));
    values.putLong("trend_id", input.getNullableLong("trend_id"));
    rowValues.add(values);
    return new TableRows("photo_points_of_information", rowValues);
  }
}
