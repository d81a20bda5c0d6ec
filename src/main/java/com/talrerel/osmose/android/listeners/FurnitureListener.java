package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

/**
 * Furniture events: selection, opening, favorite toggling, web page, and server captures.
 */
public interface FurnitureListener {
    void onFurnitureSelected(Furniture furniture, boolean digg);

    void onCapture(ServerCapture serverCapture);

    void onFurnitureOpened(Furniture furniture);

    void onFurnitureToggled(Furniture furniture, boolean addedToFavorite);

    void openUrl(Furniture furniture);
}
