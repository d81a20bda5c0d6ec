/*
 * Wraps one buffered batch from CacheDatabase.synchronize as a Runnable for
 * Completable.fromRunnable. run passes the manager, the batch list and the source to
 * CacheDatabase.insertRows, which inserts the whole batch in one transaction.
 */
package com.talrerel.osmose.core.cache2;

import java.util.List;

final class SyncRunnable implements Runnable
{
    private final CacheDatabase manager;
    private final List ids;
    private final CacheSource source;

    private SyncRunnable( final CacheDatabase manager, final List ids, final CacheSource source) {
        this.manager = manager;
        this.ids = ids;
        this.source = source;
    }

    public static Runnable create(final CacheDatabase manager, final List ids, final CacheSource source) {
        return new SyncRunnable(manager, ids, source);
    }

    @Override
    public final void run() {
        CacheDatabase.insertRows(manager, ids, source);
    }
}
