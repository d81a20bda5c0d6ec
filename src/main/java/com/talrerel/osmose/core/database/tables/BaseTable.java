/*
 * Shared base for the cache tables: it holds the database and an optional data-layer type, and
 * ties structural changes to a reload of that layer. recreate and reset both run the subclass's
 * recreateTable and then invalidate. The download methods and getFilesForIds default to doing
 * nothing, and subclasses override them.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.DataLayerFactory.DataLayerType;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache2.CacheSource;

import io.reactivex.Completable;

import java.io.File;
import java.util.List;

public abstract class BaseTable
    implements CacheSource {

    public final CacheDatabase database;
    /**
     * May be null, in which case invalidate skips the reload.
     */
    private final DataLayerType manager;

    BaseTable(
        final CacheDatabase database, final DataLayerType manager
    ) {
        this.database = database;
        this.manager = manager;
    }

    protected abstract void recreateTable(boolean clearIfExists);

    @Override
    public List<File> getFilesForIds(final List<Long> ids) {
        return Lists.newArrayList();
    }

    /**
     * The flag is forwarded unchanged as recreateTable's clearIfExists argument, and the data
     * layer is reloaded afterwards.
     */
    public final void recreate(final boolean showLoadingScreen) {
        recreateTable(showLoadingScreen);
        invalidate();
    }

    public final void reset() {
        dropTable();
        invalidate();
    }

    /**
     * Passes false for clearIfExists; unless a subclass overrides this, reset behaves the same as
     * recreate(false).
     */
    protected void dropTable() {
        recreateTable(false);
    }

    public boolean isCacheable() {
        return true;
    }

    @Override
    public void invalidate() {
        if (manager != null) {
            DataLayerFactory.findDataLayer(manager).load();
        }
    }

    /**
     * The table is recreated with false, and its data layer reloaded, only when showDataForReview
     * is true; otherwise nothing happens.
     */
    public void refresh(final boolean showLoadingScreen, final boolean showDataForReview) {
        if (showDataForReview) {
            recreate(false);
        }
    }

    @Override
    public Completable downloadAll(
            final boolean showLoadingScreen, final boolean showDataForReview
    ) {
        return Completable.complete();
    }

    @Override
    public Completable downloadFiles(final boolean showLoadingScreen) {
        return Completable.complete();
    }
}
