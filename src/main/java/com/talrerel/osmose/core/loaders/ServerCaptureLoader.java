/*
 * Reads server captures from the database. loadCaptures returns a Flowable that, on the io
 * scheduler, runs one selectCaptures query over the parent category ids. It emits one
 * ServerCapture per row until the rows end or the subscriber cancels. getCapture reads a single
 * capture by id. Both go through readCapture, which fills temp data from the row, resolves catalog
 * and parent, and attaches documents.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public final class ServerCaptureLoader extends DataLayer {
  public ServerCaptureLoader(final DataLayerFactory factory) {
    super(factory);
  }

  public final Flowable<ServerCapture> loadCaptures(final Collection<Category> parents) {
    return Flowable.create((emitter) -> {
      try {
        // Maps each parent's id to the category, so a row's parent column can be matched back to
        // its object.
        final Map<Long, Category> parentsMap = Maps.newHashMap();

        for (final Category parent : parents) {
          parentsMap.put(parent.id(), parent);
        }

        // With no parents no query runs, and the Flowable completes without emitting.
        if (!parents.isEmpty()) {
          // The sort order comes only from the first parent's catalog and is applied to the whole
          // query.
          final SortingOrder sorting = parents.iterator().next().catalog().sorting().serverCaptures;
          final PropertyCache data = this.factory.dataSource.database().setSearches()
                                                 .selectCaptures(Optional.absent(), Optional.of(parentsMap.keySet()), sorting);

          try {
            // A single temp-data object is reused for all rows; readCapture overwrites every field
            // it sets before building each capture.
            ServerCapture.ServerCaptureTempData tempData = new ServerCapture.ServerCaptureTempData();
            // Cancellation is checked before each row, so reading stops early once the subscriber
            // goes away.
            while (!emitter.isCancelled() && data.refresh()) {
              emitter.onNext(this.readCapture(data, parentsMap, tempData));
            }
          } finally {
            data.load();
          }
        }

        if (!emitter.isCancelled()) {
          emitter.onComplete();
        }
      } catch (final Exception e) {
        // Any exception, including one from the query, reaches the subscriber as an error instead
        // of escaping the emitter.
        emitter.onError(e);
      }
    }, BackpressureStrategy.BUFFER).cast(ServerCapture.class).subscribeOn(Schedulers.io());
  }

  public final ServerCapture getCapture(final long id) {
    ServerCapture capture = null;

    final PropertyCache data = this.factory.dataSource.database().setSearches()
                                           .selectCaptures(Optional.of(id), Optional.absent(), SortingOrder.NAME_ASC);

    try {
      if (data.refresh()) {
        // An empty parent map means a capture fetched by id always gets an absent parent.
        capture = this.readCapture(data, Collections.emptyMap(), new ServerCapture.ServerCaptureTempData());
      }
    } finally {
      data.load();
    }

    // Null when no row matches the id.
    return capture;
  }

  private ServerCapture readCapture(final PropertyCache data, final Map<Long, Category> map, ServerCapture.ServerCaptureTempData tempData) {
    tempData.id = data.getLong(0);
    tempData.name = data.getString(1);
    tempData.description = data.getString(2);
    tempData.catalog = this.factory.getCatalogs().getCatalogById(data.getLong(3));
    tempData.focalLength = data.getBigDecimal(4);
    tempData.sensorHeight = data.getBigDecimal(5);
    tempData.positionX = data.getBigDecimal(6);
    tempData.positionY = data.getBigDecimal(7);
    tempData.positionZ = data.getBigDecimal(8);
    tempData.rotationW = data.getBigDecimal(9);
    tempData.rotationX = data.getBigDecimal(10);
    tempData.rotationY = data.getBigDecimal(11);
    tempData.rotationZ = data.getBigDecimal(12);
    tempData.position = data.getLong(13);
    // Column 14 is looked up in the parent map, and an id not in it gives an absent parent.
    tempData.parent = Optional.fromNullable(map.get(data.getLong(14)));

    final ServerCapture capture = new ServerCapture(tempData);
    DataLayerFactory.documents().attachDocuments(capture);

    return capture;
  }
}
