/*
 * Contract for a synced source: prepareUpdates turns query parameters into rows for insertRows,
 * deleteRemovedRows uses getTableColumns for (table, column) pairs, and synchronize calls
 * downloadAll and downloadFiles around the inserts.
 */
package com.talrerel.osmose.core.cache2;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.io.File;
import java.util.List;

public interface CacheSource
{
    Flowable<TableRows> prepareUpdates(Flowable<MapParameters> mapParameters);

    String getTableName();

    List<Pair<String, String>> getTableColumns();

    void invalidate();

    List<File> getFilesForIds(final List<Long> ids);

    void clearAll();

    Completable downloadFiles(final boolean useCache);

    Completable downloadAll(final boolean refreshMissingFiles, final boolean useCache);
}
