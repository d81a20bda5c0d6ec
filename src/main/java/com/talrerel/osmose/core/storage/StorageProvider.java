/*
 * Builds and exposes two databases: a CacheDatabase for catalogue data and a DatabaseManager for
 * local storage, both created once per provider. As a DataSource, it hands out the cache as the
 * QueryProvider and the manager as the cart store. Schema and Queries are enums with no state of
 * their own. Every call reads StorageProvider.instance at that moment and forwards to one of its
 * two databases, so the enums follow whichever provider is current and throw NullPointerException
 * before one is assigned.
 */
package com.talrerel.osmose.core.storage;

import com.talrerel.osmose.core.c.d.DataSource;
import com.talrerel.osmose.core.c.d.QueryProvider;
import com.talrerel.osmose.core.c.d.ServiceHub;
import com.talrerel.osmose.core.cart.DatabaseManager;
import com.talrerel.osmose.core.c.d.search.ConfigurationSearches;
import com.talrerel.osmose.core.c.d.search.ProjectSearches;
import com.talrerel.osmose.core.c.d.search.IdSearch;
import com.talrerel.osmose.core.c.d.search.FileableSearches;
import com.talrerel.osmose.core.c.d.search.CategorySearches;
import com.talrerel.osmose.core.c.d.search.FileSearches;
import com.talrerel.osmose.core.c.d.search.OptionalIdSearches;
import com.talrerel.osmose.core.c.d.search.FieldSearches;
import com.talrerel.osmose.core.c.d.search.ProjectSearchFilters;
import com.talrerel.osmose.core.c.d.search.PartSearches;
import com.talrerel.osmose.core.c.d.search.ShadeSearches;
import com.talrerel.osmose.core.c.d.search.CaptureSearches;
import com.talrerel.osmose.core.c.d.search.FurnitureSearches;
import com.talrerel.osmose.core.c.d.search.TagSearches;
import com.talrerel.osmose.core.c.d.search.TextSearches;
import com.talrerel.osmose.core.c.d.search.UserSearches;
import com.talrerel.osmose.core.c.d.search.ObjectSearches;
import com.talrerel.osmose.core.c.d.search.PriceSearches;
import com.talrerel.osmose.core.c.d.search.SetSearches;
import com.talrerel.osmose.core.c.d.search.PartInstanceSearches;
import com.talrerel.osmose.core.c.d.search.LongSearches;
import com.talrerel.osmose.core.c.d.search.StatusSearches;
import com.talrerel.osmose.core.c.d.search.DocumentSearches;

import com.talrerel.osmose.core.cache2.CacheDatabase;

public final class StorageProvider implements DataSource {
    /**
     * Shared provider read by the Repositories constructor and by every Schema and Queries call;
     * it is null until assigned.
     */
    public static StorageProvider instance;

    /**
     * Settings passed in at construction and kept for the life of the provider.
     */
    public final StorageStatus status;
    public final CacheDatabase cacheDatabase;
    public final DatabaseManager databaseManager;

    public StorageProvider(final StorageStatus status) {
        super();
        this.status = status;
        // Each provider creates its own new CacheDatabase and DatabaseManager.
        this.cacheDatabase = new CacheDatabase();
        this.databaseManager = new DatabaseManager();
    }

    @Override
    public QueryProvider database() {
        // The same CacheDatabase answers these queries and, when this provider is the shared
        // instance, those of Queries.JSON too.
        return this.cacheDatabase;
    }

    @Override
    public ServiceHub cartStore() {
        // The DatabaseManager serves as the cart store; Repositories also reads it for the
        // bookmarks and cart tables.
        return this.databaseManager;
    }

    /**
     * The schemas opened by the Android databases; each hands its calls to the callback of the
     * shared instance, so instance must be set before a database is opened.
     */
    public enum Schema implements SchemaCallback {
        CATALOG_CACHE,
        LOCAL_DATABASE;

        private SchemaCallback callback() {
            // Chosen on every call rather than stored, so a later replacement of instance is
            // picked up. CATALOG_CACHE maps to cacheDatabase, and LOCAL_DATABASE, the only other
            // constant, maps to databaseManager.
            return this == CATALOG_CACHE ? instance.cacheDatabase : instance.databaseManager;
        }

        @Override
        public void setDatabase(final Database database) {
            // Passes the opened database straight to the matching callback.
            callback().setDatabase(database);
        }

        @Override
        public void create() {
            // Forwards schema creation to the matching database object.
            callback().create();
        }

        @Override
        public boolean upgrade(final int oldVersion, final int newVersion) {
            // Returns the callback's result unchanged and passes the old and new versions in the
            // same order.
            return callback().upgrade(oldVersion, newVersion);
        }
    }

    /**
     * Query providers for other data sources: a JSON project reads the catalogue through the
     * shared cache.
     */
    public enum Queries implements QueryProvider {
        /**
         * The only constant; it has no database of its own and reads from the shared
         * cacheDatabase.
         */
        JSON;

        @Override
        public ConfigurationSearches configurationSearches() {
            // This accessor and each one below forward to the search object of the same kind on
            // the current instance's cacheDatabase, looked up at call time, so results match those
            // of database() on the shared provider.
            return StorageProvider.instance.cacheDatabase.configurationSearches();
        }

        @Override
        public ProjectSearches projectSearches() {
            return StorageProvider.instance.cacheDatabase.projectSearches();
        }

        @Override
        public IdSearch idSearches() {
            return StorageProvider.instance.cacheDatabase.idSearches();
        }

        @Override
        public FileableSearches fileableSearches() {
            return StorageProvider.instance.cacheDatabase.fileableSearches();
        }

        @Override
        public CategorySearches categorySearches() {
            return StorageProvider.instance.cacheDatabase.categorySearches();
        }

        @Override
        public FileSearches fileSearches() {
            return StorageProvider.instance.cacheDatabase.fileSearches();
        }

        @Override
        public OptionalIdSearches optionalIdSearches() {
            return StorageProvider.instance.cacheDatabase.optionalIdSearches();
        }

        @Override
        public FieldSearches fieldSearches() {
            return StorageProvider.instance.cacheDatabase.fieldSearches();
        }

        @Override
        public ProjectSearchFilters projectSearchFilters() {
            return StorageProvider.instance.cacheDatabase.projectSearchFilters();
        }

        @Override
        public PartSearches partSearches() {
            return StorageProvider.instance.cacheDatabase.partSearches();
        }

        @Override
        public ShadeSearches shadeSearches() {
            return StorageProvider.instance.cacheDatabase.shadeSearches();
        }

        @Override
        public CaptureSearches captureSearches() {
            return StorageProvider.instance.cacheDatabase.captureSearches();
        }

        @Override
        public FurnitureSearches furnitureSearches() {
            return StorageProvider.instance.cacheDatabase.furnitureSearches();
        }

        @Override
        public TagSearches tagSearches() {
            return StorageProvider.instance.cacheDatabase.tagSearches();
        }

        @Override
        public TextSearches textSearches() {
            return StorageProvider.instance.cacheDatabase.textSearches();
        }

        @Override
        public UserSearches userSearches() {
            return StorageProvider.instance.cacheDatabase.userSearches();
        }

        @Override
        public ObjectSearches objectSearches() {
            return StorageProvider.instance.cacheDatabase.objectSearches();
        }

        @Override
        public PriceSearches priceSearches() {
            return StorageProvider.instance.cacheDatabase.priceSearches();
        }

        @Override
        public SetSearches setSearches() {
            return StorageProvider.instance.cacheDatabase.setSearches();
        }

        @Override
        public PartInstanceSearches partInstanceSearches() {
            return StorageProvider.instance.cacheDatabase.partInstanceSearches();
        }

        @Override
        public LongSearches longSearches() {
            return StorageProvider.instance.cacheDatabase.longSearches();
        }

        @Override
        public StatusSearches statusSearches() {
            return StorageProvider.instance.cacheDatabase.statusSearches();
        }

        @Override
        public DocumentSearches documentSearches() {
            // Like the others, this returns the cache's own object with no filtering added.
            return StorageProvider.instance.cacheDatabase.documentSearches();
        }
    }
}
