/*
 * Static access point to the catalogue cache tables and the local storage tables, resolved through
 * a shared instance whose constructor takes both databases from StorageProvider.instance.
 */
package com.talrerel.osmose.core.storage;

import com.talrerel.osmose.core.cart.BookmarksDao;
import com.talrerel.osmose.core.cart.CartTable;
import com.talrerel.osmose.core.cart.DatabaseManager;
import com.talrerel.osmose.core.database.tables.CategoryTable;
import com.talrerel.osmose.core.database.tables.CompanyTable;
import com.talrerel.osmose.core.database.tables.TagTable;
import com.talrerel.osmose.core.cache2.CacheDatabase;

public final class Repositories {
    public static Repositories instance;

    public final CacheDatabase cache;
    public final DatabaseManager storage;

    public Repositories() {
        super();
        // StorageProvider.instance must be set before this runs, or the constructor throws
        // NullPointerException.
        this.cache = StorageProvider.instance.cacheDatabase;
        this.storage = StorageProvider.instance.databaseManager;
    }

    /**
     * Each static accessor needs Repositories.instance set, and it casts whatever getCache or
     * getStorage returns for its type.
     */
    public static CategoryTable categories() {
        return (CategoryTable) instance.cache.getCache(CacheDatabase.CacheType.CATEGORIES);
    }

    public static CompanyTable companies() {
        return (CompanyTable) instance.cache.getCache(CacheDatabase.CacheType.COMPANIES);
    }

    public static TagTable tags() {
        return (TagTable) instance.cache.getCache(CacheDatabase.CacheType.TAGS);
    }

    public static BookmarksDao bookmarks() {
        return (BookmarksDao) instance.storage.getStorage(DatabaseManager.StorageType.BOOKMARKS);
    }

    public static CartTable cart() {
        return (CartTable) instance.storage.getStorage(DatabaseManager.StorageType.CART);
    }
}
