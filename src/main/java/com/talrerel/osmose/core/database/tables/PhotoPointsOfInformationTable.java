/*
 * Owns the photo_points_of_information table: it creates the table with indexes on furniture_id
 * and trend_id, drops it, maps synced entities through PhotoPointsOfInformationRowMapper, and
 * reads points back for one trend. selectByTrendId runs the query and walks the cursor row by row
 * into PhotoPointOfInformation objects. It calls load() on the cursor once done, including when
 * building an object throws.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public final class PhotoPointsOfInformationTable extends BaseTable
{
  public PhotoPointsOfInformationTable(CacheDatabase db, DataLayerFactory.DataLayerType currentDataLayer)
  {
    super(db, currentDataLayer);
  }

  @Override
  public void clearAll()
  {
    this.database.database.execute("CREATE TABLE photo_points_of_information (_id INTEGER PRIMARY KEY,x INTEGER,y INTEGER,furniture_id INTEGER,trend_id INTEGER )");

    this.database.database.execute("CREATE INDEX photo_points_of_information_furniture_id_idx ON photo_points_of_information(furniture_id ASC)");

    // The trend_id index serves the lookup in selectByTrendId.
    this.database.database.execute("CREATE INDEX photo_points_of_information_trend_id_idx ON photo_points_of_information(trend_id ASC)");
  }

  @Override
  protected void recreateTable(boolean debug)
  {
    TableUtils.dropTable(this.database.database, "photo_points_of_information", debug);
  }

  @Override
  public Flowable<TableRows> prepareUpdates(Flowable<MapParameters> mappedEntities)
  {
    return mappedEntities.map(PhotoPointsOfInformationRowMapper.getInstance());
  }

  @Override
  public String getTableName()
  {
    return "photo_points_of_information";
  }

  @Override
  public List<Pair<String, String>> getTableColumns()
  {
    return Lists.newArrayList();
  }

  public List<PhotoPointOfInformation> selectByTrendId(long trendId) {
    // The five INT reader types line up with _id, x, y, furniture_id and trend_id in CREATE TABLE
    // order. getInt(0) to getInt(4) are passed to the constructor in that same order.
    String statement = QueryBuilder.create(200)
            .select("photo_points_of_information", true, new String[0])
            .from(new String[] { "photo_points_of_information" })
            .where("photo_points_of_information", "trend_id", Long.valueOf(trendId))
            .toString();

    CursorReader dbCursor = this.database.database.query(statement, new CursorReader.DataType[] { CursorReader.DataType.INT, CursorReader.DataType.INT, CursorReader.DataType.INT, CursorReader.DataType.INT, CursorReader.DataType.INT });

    List poisOfInformation = new ArrayList();
    try {
      // refresh() returning false ends the loop. With no matching rows, the returned list is
      // empty, not null.
      while (dbCursor.refresh()) {
        poisOfInformation.add(new PhotoPointOfInformation(dbCursor.getInt(0), dbCursor.getInt(1), dbCursor.getInt(2), dbCursor.getInt(3), dbCursor.getInt(4)));
      }
    }
    finally
    {
      // Placed in finally so load() runs on every exit, including an exception while converting a
      // row.
      dbCursor.load();
    }
    return poisOfInformation;
  }
}
