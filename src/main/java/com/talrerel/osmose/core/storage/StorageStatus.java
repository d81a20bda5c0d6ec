package com.talrerel.osmose.core.storage;

/**
 * State of the local storage as seen by StorageProvider.
 */
public interface StorageStatus {
    boolean isReady();

    boolean isOnline();

    boolean isSyncing();

    long lastSyncTime();

    boolean isDirty();
}
