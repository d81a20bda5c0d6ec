/*
 * Four boolean flags and one day count, kept by StorageProvider as status.
 */
package com.talrerel.osmose.core.storage;

public interface StorageStatus {
    boolean isReady();

    boolean isHideEmptyCategories();

    boolean isHideProjects();

    long getDaysBeforeOutdatedCache();

    boolean isUseCachedJson();
}
