package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * A screen listing furniture, which opens the catalog of a chosen item.
 */
public interface ListView {
    void openCatalog(Furniture furniture);
}
