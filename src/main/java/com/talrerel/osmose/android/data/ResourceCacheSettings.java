/*
 * Answers the core storage layer's cache settings: readiness comes from the STORE_MODE preference,
 * and the other answers come from bundled bool and integer resources.
 */
package com.talrerel.osmose.android.data;

import android.content.Context;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.core.storage.StorageStatus;

public final class ResourceCacheSettings implements StorageStatus {
    private final Context context;

    /**
     * The application context is kept so this object can outlive the Context passed in.
     */
    ResourceCacheSettings(final Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public final boolean isReady() {
        return AppPreferences.getBooleanPreference(this.context, "STORE_MODE");
    }

    @Override
    public final boolean isHideEmptyCategories() {
        return this.context.getResources().getBoolean(R.bool.hide_empty_categories);
    }

    @Override
    public final boolean isHideProjects() {
        return this.context.getResources().getBoolean(R.bool.hide_projects);
    }

    @Override
    public final long getDaysBeforeOutdatedCache() {
        // The int resource, a count of days, is widened to long.
        return this.context.getResources().getInteger(R.integer.days_before_outdated_cache);
    }

    @Override
    public final boolean isUseCachedJson() {
        return this.context.getResources().getBoolean(R.bool.use_cached_json);
    }
}
