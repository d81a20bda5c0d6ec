/*
 * Manages two tables, points_of_information and point_of_information_links, which together tie
 * catalog points of information to internal POI strings. Each synced entity is split into one
 * point row plus one link row per internal_pois entry. emitPointsOfInformation joins the tables
 * back to stream the matching points into a FlowableEmitter, attaching documents to each. Both
 * tables are created in clearAll and dropped in recreateTable together.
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
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

public final class PointsOfInformationTable extends BaseTable
{
  public PointsOfInformationTable(CacheDatabase db, DataLayerFactory.DataLayerType currentDataLayer)
  {
    super(db, currentDataLayer);
  }

  @Override
  public void clearAll()
  {
    this.database.database.execute("CREATE TABLE points_of_information (_id INTEGER PRIMARY KEY,name VARCHAR,description VARCHAR,catalog_id INTEGER )");

    this.database.database.execute("CREATE INDEX points_of_information_catalog_id_idx ON points_of_information(catalog_id ASC)");

    // The link table holds one row per internal POI name of a point. The join in
    // emitPointsOfInformation matches its poi_id against points_of_information._id.
    this.database.database.execute("CREATE TABLE point_of_information_links (_id INTEGER PRIMARY KEY,poi_id INTEGER,internal_poi VARCHAR )");

    this.database.database.execute("CREATE INDEX point_of_information_links_poi_id_idx ON point_of_information_links(poi_id ASC)");

    this.database.database.execute("CREATE INDEX point_of_information_links_internal_poi_idx ON point_of_information_links(internal_poi ASC)");
  }

  @Override
  protected void recreateTable(boolean debug)
  {
    TableUtils.dropTable(this.database.database, "points_of_information", debug);
    TableUtils.dropTable(this.database.database, "point_of_information_links", debug);
  }

  @Override
  public Flowable<TableRows> prepareUpdates(Flowable<MapParameters> mappedEntities)
  {
    // Each entity produces two row groups, the POI row and its link rows, emitted via
    // Flowable.fromArray.
    return mappedEntities.flatMap(new Function()
    {
      @Override
      public Object apply(Object o) {
        MapParameters input = (MapParameters)o;
        List rows = new ArrayList();
        List linkRows = new ArrayList();
        TypedValues row = new TypedValues();
        // Read once, then written both as the point's _id and as poi_id on every link row, which
        // ties the links to this point.
        long poiId = input.getNullableLong("id");

        row.putLong("_id", Long.valueOf(poiId));
        row.putString("name", input.getNullableString("name"));
        row.putString("description", input.getNullableString("description"));
        row.putLong("catalog_id", input.getNullableLong("catalog_id"));
        rows.add(row);

        // An entity with an empty internal_pois list still emits a link group, just with no rows.
        // Link rows set no _id.
        for (String internalPoi : input.getStringList("internal_pois")) {
          TypedValues linkRow = new TypedValues();
          linkRow.putLong("poi_id", Long.valueOf(poiId));
          linkRow.putString("internal_poi", internalPoi);
          linkRows.add(linkRow);
        }

        TableRows[] rowGroups = { new TableRows("points_of_information", rows), new TableRows("point_of_information_links", linkRows) };

        return Flowable.fromArray(rowGroups);
      }
    });
  }

  @Override
  public String getTableName()
  {
    return "points_of_information";
  }

  @Override
  public List<Pair<String, String>> getTableColumns() {
    // Unlike the empty lists returned by the other tables, this returns one pair: the link table
    // and its poi_id column.
    List columns = Lists.newArrayList();
    columns.add(new Pair("point_of_information_links", "poi_id"));
    return columns;
  }

  // Emits the catalog's points of information linked to the internal POI, or a placeholder one when none matches
  public static void emitPointsOfInformation(PointsOfInformationTable table, long catalogId, String internalPoi, FlowableEmitter emitter)
  {
    // Starts at 1 and is cleared to 0 once a row is emitted. A value still at 1 after the loop
    // means the query matched nothing.
    int empty = 1;
    // Joins links on poi_id equal to points_of_information._id, and keeps links whose internal_poi
    // equals the argument and points in the given catalog. For example, catalog 7 and internal POI
    // "X" yield each point of catalog 7 that has an "X" link.
    CursorReader dbCursor = table.database.database.query(QueryBuilder.create(400)
            .select("points_of_information", true, new String[0])
            .from(new String[] { "points_of_information" })
            .join(new QueryBuilder.Join("point_of_information_links", "poi_id", "points_of_information", "_id")
                    .where("point_of_information_links", "internal_poi", internalPoi))
            .where("points_of_information", "catalog_id", Long.valueOf(catalogId))
            .toString(),
            new CursorReader.DataType[] { CursorReader.DataType.LONG, CursorReader.DataType.STRING, CursorReader.DataType.STRING, CursorReader.DataType.INT });
    try {
      // The loop also stops once emitter.isCancelled() is true. The same check guards the placeholder and
      // onComplete below.
      while (!emitter.isCancelled() && dbCursor.refresh()) {
        PointOfInformation information = new PointOfInformation(dbCursor.getLong(0), dbCursor.getString(1), dbCursor.getString(2), dbCursor.getInt(3), new ArrayList<>());
        // Documents are attached before onNext, so the subscriber receives each point with its
        // documents already set.
        DataLayerFactory.documents().attachDocuments(information);
        emitter.onNext(information);
        empty = 0;
      }
      if (!emitter.isCancelled()) {
        if (empty != 0) {
          // With zero matches, one placeholder is emitted instead: id 0, catalog 0, and the
          // localized no-POI title and description. A subscriber that has not cancelled therefore
          // gets at least one item before onComplete.
          PointOfInformation information = new PointOfInformation(0L,
                  Model.instance().text(Strings.NO_POI_TTLE),
                  Model.instance().text(Strings.NO_POI_DESCRIPTION), 0, new ArrayList<>());
          DataLayerFactory.documents().attachDocuments(information);
          emitter.onNext(information);
        }
        emitter.onComplete();
      }
    } catch (Exception e) {
      // A failure inside the try, while reading rows, attaching documents or emitting, ends the
      // stream with onError instead of onComplete.
      emitter.onError(e);
      return;
    } finally {
      // load() on the cursor runs on every exit path, including cancellation and errors.
      dbCursor.load();
    }
  }
}
