package com.talrerel.osmose.android.interfaces.listeners;

import com.talrerel.osmose.core.model.objects.server.Catalog;

/**
 * Told which catalog was selected in a catalog list.
 */
public interface CatalogListener {
    void showCatalog(Catalog catalog);
}
