/*
 * Holds the single row of server version settings and drives the full download. prepareUpdates
 * recreates the table and rejects any server version other than 4 with a BadVersionException
 * carrying the server's message. Otherwise it turns the settings into one row with _id 1, made of
 * three URL strings and eighteen boolean flags. selectVersion reads that row back, and downloadAll
 * refreshes every cache of the CacheDatabase inside one transaction. The two status answers come
 * from StorageProvider rather than from this table, and isCacheable is false, unlike the BaseTable
 * default.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory.DataLayerType;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.StatusSearches;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache2.CacheDatabase.CacheType;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public final class VersionTable
    extends BaseTable
    implements StatusSearches {

    public VersionTable(
        final CacheDatabase database, final DataLayerType manager
    ) {
        super(database, manager);
    }

    @Override
    public final void clearAll() {
        // The column order here is the order selectVersion lists its reader types in: _id, the
        // three VARCHAR URLs, then the eighteen flags. Adding or moving a column means changing
        // this statement, the mapping in prepareUpdates and the type list in selectVersion
        // together.
        database.database.execute(
            "CREATE TABLE " + getTableName() + " (" +
                "_id INTEGER PRIMARY KEY," +
    "displayed_marker_url VARCHAR," +
                "marker_url VARCHAR," +
                "video_url VARCHAR," +
                "display_advanced_settings BOOLEAN," +
                "display_cart BOOLEAN," +
                "display_main_categories BOOLEAN," +
                "display_poic BOOLEAN," +
                "display_poii BOOLEAN," +
                "display_primary_button BOOLEAN," +
                "projects BOOLEAN," +
                "display_secondary_button BOOLEAN," +
                "display_web_link_in_3d BOOLEAN," +
                "display_wip BOOLEAN," +
                "ar_on_room BOOLEAN," +
                "interactive_menu BOOLEAN," +
                "multimeuble BOOLEAN," +
                "multimeuble_without_room BOOLEAN," +
                "enable_physics BOOLEAN," +
                "enable_poi_hiding BOOLEAN," +
                "pro_app BOOLEAN," +
                "allow_user_captures BOOLEAN" +
                " )"
        );
    }

    @Override
    protected final void recreateTable(final boolean clearIfExists) {
        TableUtils.dropTable(database.database, getTableName(), clearIfExists);
    }

    @Override
    public final Flowable<TableRows> prepareUpdates(
            final Flowable<MapParameters> versionObservable
    ) {
        return versionObservable.map(serverVersionInfo -> {
            // Runs for every incoming item and before the version check, so the table is recreated
            // and its data layer reloaded even when the item is then rejected.
            recreate(false);
            final List<TypedValues> rows = new ArrayList<>();
            final TypedValues values = new TypedValues();
            // Every item is written with the fixed _id 1, so each update targets the same row id.
            values.putInteger("_id", 1);
            final long apiVersion =
                    serverVersionInfo.getNullableLong("version");
            final String versionError =
                    serverVersionInfo.getNullableString("error_message_for_version");

            // Only version 4 passes. For example, a server reporting 3 or 5 makes the map throw,
            // the stream ends with that BadVersionException, and no row is produced for that item.
            if (apiVersion != 4L) {
                throw new BadVersionException(versionError);
            }

            values.putString(
                    "displayed_marker_url",
                    serverVersionInfo.getNullableString("displayed_marker_url")
            );

            values.putString(
                    "marker_url",
                    serverVersionInfo.getNullableString("marker_url")
            );

            values.putString(
                    "video_url",
                    serverVersionInfo.getNullableString("video_url")
            );

            // Each flag falls back to its own default when the server leaves it out. display_cart,
            // display_poic, display_poii, display_primary_button, display_secondary_button,
            // ar_on_room, interactive_menu and multimeuble_without_room default to true; the other
            // ten flags default to false.
            values.putBoolean(
                "display_advanced_settings",
               serverVersionInfo.getBoolean("display_advanced_settings", false)
            );
            values.putBoolean(
                "display_cart",
                serverVersionInfo.getBoolean("display_cart", true)
            );
            values.putBoolean(
                "display_main_categories",
                serverVersionInfo.getBoolean("display_main_categories", false)
            );
            values.putBoolean(
                "display_poic",
                serverVersionInfo.getBoolean("display_poic", true)
            );
            values.putBoolean(
                "display_poii",
                serverVersionInfo.getBoolean("display_poii", true)
            );
            values.putBoolean(
                "display_primary_button",
                serverVersionInfo.getBoolean("display_primary_button", true)
            );
            values.putBoolean(
                "projects",
                serverVersionInfo.getBoolean("projects", false)
            );
            values.putBoolean(
                "display_secondary_button",
                serverVersionInfo.getBoolean("display_secondary_button", true)
            );
            values.putBoolean(
                "display_web_link_in_3d",
                serverVersionInfo.getBoolean("display_web_link_in_3d", false)
            );
            values.putBoolean(
                "display_wip",
                serverVersionInfo.getBoolean("display_wip", false)
            );
            values.putBoolean(
                "ar_on_room",
                serverVersionInfo.getBoolean("ar_on_room", true)
            );
            values.putBoolean(
                    "interactive_menu",
                    serverVersionInfo.getBoolean("interactive_menu", true)
            );
            values.putBoolean(
                    "multimeuble",
                    serverVersionInfo.getBoolean("multimeuble", false)
            );
            values.putBoolean(
                    "multimeuble_without_room",
                    serverVersionInfo.getBoolean("multimeuble_without_room", true)
            );
            values.putBoolean(
                "enable_physics",
                    serverVersionInfo.getBoolean("enable_physics", false)
            );
            values.putBoolean(
                "enable_poi_hiding",
                serverVersionInfo.getBoolean("enable_poi_hiding", false)
            );
            values.putBoolean(
                "pro_app",
                serverVersionInfo.getBoolean("pro_app", false)
            );
            values.putBoolean(
                "allow_user_captures",
                serverVersionInfo.getBoolean("allow_user_captures", false)
            );
            rows.add(values);
            return new TableRows("version", rows);
        });
    }

    /**
     * Returns false, overriding the BaseTable default of true.
     */
    @Override
    public final boolean isCacheable() {
        return false;
    }

    @Override
    public final String getTableName() {
        return "version";
    }

    @Override
    public final List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    @Override
    public final PropertyCache selectVersion() {
        // The query reads every row the table holds, and prepareUpdates only ever writes the row
        // with _id 1.
        final QueryBuilder query = QueryBuilder.create(30).select("version", false)
            .from("version");
        return database.database.query(query.toString(),
            CursorReader.DataType.LONG,     // _id
            CursorReader.DataType.STRING,   // displayed_marker_url
            CursorReader.DataType.STRING,   // marker_url
            CursorReader.DataType.STRING,   // video_url
            CursorReader.DataType.BOOLEAN,  // display_advanced_settings
            CursorReader.DataType.BOOLEAN,  // display_cart
            CursorReader.DataType.BOOLEAN,  // display_main_categories
            CursorReader.DataType.BOOLEAN,  // display_poic
            CursorReader.DataType.BOOLEAN,  // display_poii
            CursorReader.DataType.BOOLEAN,  // display_primary_button
            CursorReader.DataType.BOOLEAN,  // projects
            CursorReader.DataType.BOOLEAN,  // display_secondary_button
            CursorReader.DataType.BOOLEAN,  // display_web_link_in_3d
            CursorReader.DataType.BOOLEAN,  // display_wip
            CursorReader.DataType.BOOLEAN,  // ar_on_room
            CursorReader.DataType.BOOLEAN,  // interactive_menu
            CursorReader.DataType.BOOLEAN,  // multimeuble
            CursorReader.DataType.BOOLEAN,  // multimeuble_without_room
            CursorReader.DataType.BOOLEAN,  // enable_physics
            CursorReader.DataType.BOOLEAN,  // enable_poi_hiding
            CursorReader.DataType.BOOLEAN,  // pro_app
            CursorReader.DataType.BOOLEAN   // allow_user_captures
        );
    }

    @Override
    public final boolean needsUpdate() {
        // Answered from StorageProvider's shared status, not from this table's contents: it
        // returns status.isReady().
        return StorageProvider.instance.status.isReady();
    }

    @Override
    public final boolean hasData() {
        // Likewise returns status.isHideProjects() from StorageProvider, not anything read from
        // the version table.
        return StorageProvider.instance.status.isHideProjects();
    }

    @Override
    public final Completable downloadAll(final boolean showLoadingScreen, final boolean showDataForReview) {
        // The work is deferred until the Completable is subscribed, and each subscription runs it
        // again.
        return Completable.fromAction(() -> {
            // setTransactionSuccessful is reached only if every refresh returns without throwing.
            // An exception skips it, still ends the transaction in the finally block, and fails
            // the Completable.
            database.database.beginTransaction();

            try {

                // Every CacheType is refreshed in declaration order, including this table's own
                // entry if it has one. With showDataForReview true, each table that keeps the
                // BaseTable refresh is recreated and reloaded.
                for (final CacheType cacheType : CacheType.values()) {
                    database.getCache(cacheType).refresh(showLoadingScreen, showDataForReview);
                }

                database.database.setTransactionSuccessful();
            } finally {
                // endTransaction is skipped if database.database is null by the time the refreshes
                // finish.
                if (database.database != null) {
                    database.database.endTransaction();
                }
            }
        });
    }
}
