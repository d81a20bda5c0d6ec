/*
 * Stores tags as name and category rows and links them to taggable items through a separate link
 * table. SQL keeps the two tables in step. createTable builds both tables, their indexes, and a
 * trigger that removes a tag once its last link row is deleted; dropTable removes both tables.
 * insertTag and insertTagLinks add rows, deleteTagLinks removes links for one item, and
 * searchLocalTags reads tags, optionally joined to their links, into a four-column PropertyCache.
 * Every statement runs on the database held by BaseDao.
 */
package com.talrerel.osmose.core.cart;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.store.TagStore;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.database.schema.tags.LocalTagIndexes;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class LocalTagDao extends BaseDao implements TagStore {

    @SuppressWarnings("WeakerAccess")
    LocalTagDao(DatabaseManager databaseManager, DataLayerFactory.DataLayerType schemaCallback) {
        super(databaseManager, schemaCallback);
    }

    @Override
    final void createTable() {
        // Both the tag name and its category are declared NOT NULL.
        this.database.database.execute("CREATE TABLE local_tag (_id INTEGER PRIMARY KEY,name TEXT NOT NULL,category TEXT NOT NULL )");
        this.database.database.execute(LocalTagIndexes.LocalTagTableIndexes.categoryNameIndex);
        // The foreign key from tag_id to local_tag declares ON DELETE CASCADE, so dropping a tag
        // row also drops its link rows.
        this.database.database.execute("CREATE TABLE local_tag_link (_id INTEGER PRIMARY KEY,taggable_type TEXT NOT NULL,taggable_id INTEGER NOT NULL,tag_id INTEGER NOT NULL, FOREIGN KEY (tag_id) REFERENCES local_tag (_id) ON DELETE CASCADE )");
        this.database.database.execute(LocalTagIndexes.LocalTagLinkIndexes.taggableLinkIndex);
        this.database.database.execute(LocalTagIndexes.LocalTagLinkIndexes.tagLinkIdIndex);
        // After each link row is deleted, this trigger deletes the tag that row pointed to if no
        // other link row still references it. Unused tags therefore disappear without an extra
        // call. IF NOT EXISTS makes running the statement again harmless.
        this.database.database.execute("CREATE TRIGGER IF NOT EXISTS localtag_link_delete_cleanup AFTER DELETE ON local_tag_link BEGIN DELETE FROM local_tag WHERE _id = old.tag_id AND NOT EXISTS ( SELECT _id FROM local_tag_link WHERE local_tag_link.tag_id = local_tag._id); END;");
    }

    @Override
    final void dropTable() {
        TableUtils.dropTable(this.database.database, "local_tag", true);
        TableUtils.dropTable(this.database.database, "local_tag_link", true);
    }

    @Override
    public final long insertTag(final LocalTag tag) {
        final TypedValues values = new TypedValues();
        values.putString("name", tag.name());
        values.putString("category", tag.category());
        // Returns the result of the database insert as is.
        return this.database.database.insert("local_tag", values);
    }

    @Override
    public final void insertTagLinks(final Collection<Pair<Taggable, Long>> links) {
        // An empty collection skips the database, so insertAll never receives an empty batch.
        if (!links.isEmpty()) {
            final List<TypedValues> valuesList = new ArrayList<>(links.size());
            final List<TableRows> tableRowsList = new ArrayList<>(1);
            // Each pair becomes one link row: the first element supplies the item's type and id,
            // the second the tag id. For example, a project with id 7 paired with 3 gives
            // taggable_id 7 and tag_id 3.
            for (final Pair<Taggable, Long> link : links) {
                final TypedValues values = new TypedValues();
                values.putString("taggable_type", link.first.taggableType().dbValue);
                values.putLong("taggable_id", link.first.taggableId());
                values.putLong("tag_id", link.second);
                valuesList.add(values);
            }
            // All rows go into a single TableRows for local_tag_link and are written by one
            // insertAll call.
            tableRowsList.add(new TableRows("local_tag_link", valuesList));
            this.database.database.insertAll(tableRowsList);
        }
    }

    @Override
    public final void deleteTagLinks(
            final Taggable.TaggableType taggableType,
            final long taggableId,
            final Collection<Long> tagIds) {
        // Deletes the links that match this item's type, this item's id and any of the given tag
        // ids, with the three conditions joined by AND. Each deleted row fires the cleanup
        // trigger, so tags left with no links are removed as well.
        final Database db = this.database.database;
        final String[] conditions = new String[3];
        final String dbValue = taggableType.dbValue;
        final StringBuilder builder = new StringBuilder(20);
        // The type is a text column, so its value is quoted before the equality comparison.
        QueryBuilder.appendComparison(
            builder,
            "local_tag_link",
            "taggable_type",
            QueryBuilder.Comparison.EQUAL,
            QueryBuilder.quote(dbValue),
            false
        );
        conditions[0] = builder.toString();
        conditions[1] = QueryBuilder.whereEqualsClause("local_tag_link", "taggable_id", taggableId);
        conditions[2] = QueryBuilder.whereInClause("local_tag_link", "tag_id", tagIds);
        db.delete("local_tag_link", QueryBuilder.and(conditions));
    }

    /**
     * Each result row is a taggable id, then the tag's _id, name and category, read as LONG, LONG,
     * STRING, STRING.
     */
    @Override
    public final PropertyCache searchLocalTags(
        final Optional<LocalTag> tagFilter,
        final Optional<Taggable.TaggableType> taggableTypeFilter,
        final Collection<Long> taggableIds
    ) {
        final QueryBuilder read = QueryBuilder.create(100);
        // The link table is joined only when filtering by type or by item ids; otherwise every tag
        // is read from local_tag alone.
        boolean useLink = taggableTypeFilter.isPresent() || !taggableIds.isEmpty();

        if (!taggableIds.isEmpty()) {
            read.select("local_tag_link", true, "taggable_id");
        } else {
            // With no item ids, a constant 0 fills the first column, so the layout still matches
            // the four data types passed to query.
            read.selectLong(0L, true);
        }
        read.select("local_tag", true, "_id", "name", "category");
        read.from("local_tag");

        if (useLink) {
            final QueryBuilder.Join linkJoin = new QueryBuilder.Join(
                "local_tag_link",
                "tag_id",
                "local_tag",
                "_id"
            );

            // Type and id filters are attached to the join, which restricts tags to those linked
            // to the matching items.
            if (taggableTypeFilter.isPresent()) {
                linkJoin.where("local_tag_link", "taggable_type", taggableTypeFilter.get().dbValue);
            }

            if (!taggableIds.isEmpty()) {
                linkJoin.whereIn("local_tag_link", "taggable_id", taggableIds);
            }

            read.join(linkJoin);
        }

        // The tag filter matches category and name by equality, not by pattern.
        if (tagFilter.isPresent()) {
            read.where("local_tag", "category", tagFilter.get().category())
                .where("local_tag", "name", tagFilter.get().name());
        }

        return this.database.database.query(
            read.toString(),
            CursorReader.DataType.LONG,
            CursorReader.DataType.LONG,
            CursorReader.DataType.STRING,
            CursorReader.DataType.STRING
        );
    }
}
