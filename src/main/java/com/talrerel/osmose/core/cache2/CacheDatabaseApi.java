package com.talrerel.osmose.core.cache2;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.database.tables.BaseTable;
import com.talrerel.osmose.core.cache2.CacheDatabase.CacheType;
import com.talrerel.osmose.core.util.callback.ListCallback;

/**
 * Object capable of handling the cache database.
 */
public interface CacheDatabaseApi {
    /**
     * Get refresh status.
     */
    RefreshStatus getRefreshStatus(PhotoRequirement photoRequirement, boolean offlineMode);

    /**
     * Returns the cache of the given type, creating it if needed.
     */
    BaseTable getCache(CacheType cacheImplementationClass);

    /**
     * An absent table refreshes every cache. In CacheDatabase the refresh runs on the calling
     * thread, and onRefreshDone receives only a thrown exception.
     */
    void refreshAsync(final Optional<CacheType> table, final ListCallback<Throwable> onRefreshDone);
}
