package com.talrerel.osmose.android.mvp.catalog.listeners;

/**
 * Told by the datasheet presenter when the album of its draft changes.
 */
public interface AlbumListener {
    void onAlbumChanged();
}
