/*
 * Stores projects and their links to configs, and searches projects by name and by local tags.
 * searchProjects first clears the TempProjectTagLinks scratch table and refills it from a UNION of
 * sub-selects, one per active search field, each tagging its rows with the field's index. It then
 * selects projects for which an EXISTS test over their grouped scratch rows passes a HAVING check
 * against the number of fields, and applies visibility, id and sorting. deleteProject gathers
 * capture files and the project photo before deleting the row in a transaction, and removes the
 * files only afterwards. dropTable also clears the project screenshot cache directory.
 */
package com.talrerel.osmose.core.cart;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.c.d.store.ProjectStore;
import com.talrerel.osmose.core.storage.Database;
import com.talrerel.osmose.core.database.schema.TempTables;
import com.talrerel.osmose.core.database.schema.tags.ProjectCleanupTriggers;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.project.SearchField;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Project management. */
public final class ProjectDao extends BaseDao implements ProjectStore {

    ProjectDao(DatabaseManager databaseManager, DataLayerFactory.DataLayerType schemaCallback) {
        super(databaseManager, schemaCallback);
    }

    @Override
    final void createTable() {
        // Apart from the key, updated_at is the only NOT NULL column; is_visible holds the
        // isSynced flag given to insertProject.
        this.database.database.execute("CREATE TABLE project (_id INTEGER PRIMARY KEY,name TEXT,updated_at DATETIME NOT NULL,environment_type TEXT,project_photo TEXT,is_visible BOOLEAN )");
        this.database.database.execute(ProjectCleanupTriggers.ProjectDeleteTrigger.projectDeleteCleanupTrigger);
        // Scratch table rewritten by every tag search in searchProjects; its category column holds
        // the index of the search field that matched, not a tag category.
        this.database.database.execute("CREATE TABLE TempProjectTagLinks (_id INTEGER PRIMARY KEY,project_id INTEGER,category INTEGER )");
        this.database.database.execute(TempTables.TempProjectTagLinks.projectIdIndex);
    }

    @Override
    final void dropTable() {
        TableUtils.dropTable(this.database.database, "project", true);
        TableUtils.dropTable(this.database.database, "TempProjectTagLinks", true);
        // Besides the tables, drops the screenshot files kept in the PROJECT_SCREENSHOT cache
        // directory.
        Model.files().delete(FileCache.cacheDirectory(DirectoryType.PROJECT_SCREENSHOT).getAbsolutePath());
    }

    @Override
    public final PropertyCache projectIds(final boolean visibleOnly) {
        final QueryBuilder queryBuilder = QueryBuilder.create(40);
        queryBuilder.select("project", true, "_id");
        queryBuilder.from("project");

        if (visibleOnly) {
            queryBuilder.where("project", "is_visible", Boolean.valueOf(true));
        }

        return this.database.database.query(queryBuilder.toString(), CursorReader.DataType.LONG);
    }

    @Override
    public final PropertyCache configLinks(final Set<Long> projectIds) {
        final QueryBuilder queryBuilder = QueryBuilder.create(60);
        queryBuilder.select("project_config_relationship", true, "config_id", "project_id");
        queryBuilder.from("project_config_relationship");
        queryBuilder.whereIn("project_config_relationship", "project_id", projectIds);

        return this.database.database.query(queryBuilder.toString(), CursorReader.DataType.LONG, CursorReader.DataType.LONG);
    }

    @Override
    public final PropertyCache searchProjects(
        final boolean visibleOnly, final Optional<Long> projectId, final Optional<ProjectSearch> projectSearch
    ) {
        // Gathers every active predefined field except PRICE, which this query does not search.
        // For example, with NAME, PRICE and CUSTOMER active, tagFields holds NAME and CUSTOMER, so
        // its size is 2.
        final List<ProjectField> tagFields = Lists.newArrayList();

        if (projectSearch.isPresent()) {
            for (final ProjectField projectField : projectSearch.get().activatedPredefinedFields()) {
                if (!projectField.predefined.get().equals(SearchField.PRICE)) {
                    tagFields.add(projectField);
                }
            }
        }

        boolean searchingTags = !tagFields.isEmpty();
        if (searchingTags) {
            // Clearing the scratch table first keeps rows from an earlier search out of this one's
            // matches.
            this.database.database.delete("TempProjectTagLinks", null);

            QueryBuilder tagSelect = null;
            // i numbers the sub-selects in order; each sub-select writes its own i as the second
            // column, so scratch rows show which field matched.
            int i = 0;

            for (final ProjectField projectField : tagFields) {
                QueryBuilder newSubSelect;

                switch (projectField.predefined.get()) {
                    // A name search matches directly against project.name, using
                    // QueryBuilder.contains on the text; no tags are involved.
                    case NAME:
                        newSubSelect = QueryBuilder.create(50);
                        newSubSelect.select("project", true, "_id");
                        newSubSelect.selectLong(i, false);
                        newSubSelect.from("project");
                        newSubSelect.where(
                            "project",
                            "name",
                            QueryBuilder.Comparison.LIKE,
                            QueryBuilder.contains(projectField.textMainValue.get())
                        );
                        break;
                    case CUSTOMER:
                        // The customer, user login and custom tag fields go through
                        // localTagFilter, differing only in the tag category they match.
                        newSubSelect = localTagFilter(
                            i,
                            LocalTag.ProjectTagCategory.CUSTOMER_NAME,
                            projectField.textMainValue.get()
                        );
                        break;
                    case USER_LOGIN:
                        newSubSelect = localTagFilter(
                            i,
                            LocalTag.ProjectTagCategory.USER_LOGIN,
                            projectField.textMainValue.get()
                        );
                        break;
                    case CUSTOM_TAGS:
                        newSubSelect = localTagFilter(
                            i,
                            LocalTag.ProjectTagCategory.CUSTOM,
                            projectField.textMainValue.get()
                        );
                        break;
                    default:
                        // Any other field throws, which happens after the scratch table has
                        // already been cleared.
                        throw new IllegalArgumentException("Unsupported search field : " + projectField
                            .predefined.get());
                }

                if (newSubSelect != null) {
                    // Each new sub-select is unioned onto the accumulated query, so tagSelect ends
                    // as one statement covering every field.
                    if (tagSelect != null) {
                        tagSelect.union(newSubSelect);
                        newSubSelect = tagSelect;
                    }
                    tagSelect = newSubSelect;
                    i++;
                }
            }

            if (tagSelect != null) {
                // Inserts the union's rows into the scratch table: the project id goes to
                // project_id and the field index i to category.
                this.database.database.execute(QueryBuilder.create(1000).insertInto(
                    "TempProjectTagLinks",
                    tagSelect,
                    "project_id",
                    "category"
                ).toString());
            }
        }

        final QueryBuilder select = QueryBuilder.create(30);
        select.select("project", false);
        select.from("project");

        if (searchingTags) {
            // Correlates the scratch rows with the outer project, groups them by project_id and
            // applies a MORE_OR_EQUAL HAVING test against the field count. For example, with two
            // fields, a project matched by name (i = 0) and by customer (i = 1) has two scratch
            // rows.
            select.whereExists(
                QueryBuilder.create(80).select("TempProjectTagLinks", true, "category").from("TempProjectTagLinks")
                    .whereEqualsColumn("TempProjectTagLinks", "project_id", "project", "_id")
                    .groupBy("TempProjectTagLinks", "project_id")
                    .having(QueryBuilder.Comparison.MORE_OR_EQUAL, tagFields.size())
            );
        }

        if (projectId.isPresent()) {
            select.where("project", "_id", projectId.get());
        }

        if (visibleOnly) {
            select.where("project", "is_visible", Boolean.valueOf(true));
        }

        // The order comes from the current ItemSorting.projectSorting(); both price orders add no
        // ORDER BY, so rows come back unordered.
        switch (ItemSorting.projectSorting()) {
            case DATE:
                select.orderBy("project", "updated_at", QueryBuilder.Direction.ASC);
                break;
            case DATE_INVERSED:
                select.orderBy("project", "updated_at", QueryBuilder.Direction.DESC);
                break;
            case NAME:
                select.orderBy("project", "name", QueryBuilder.Direction.ASC);
                break;
            case NAME_INVERSED:
                select.orderBy("project", "name", QueryBuilder.Direction.DESC);
                break;
            case PRICE:
            case PRICE_INVERSED:
                break;
            default:
                throw new IllegalArgumentException("Unsupported project sorting : " + ItemSorting.projectSorting());
        }

        // Rows are read as one LONG followed by four STRING columns.
        return this.database.database.query(
            select.toString(),
            CursorReader.DataType.LONG,
            CursorReader.DataType.STRING,
            CursorReader.DataType.STRING,
            CursorReader.DataType.STRING,
            CursorReader.DataType.STRING
        );
    }

    /**
     * Selects (taggable_id, i) for project links whose tag has the given category and a name
     * containing the value.
     */
    private static QueryBuilder localTagFilter(final int i, final LocalTag.ProjectTagCategory category, final String name) {
        // Unlike the name case, the tag value is passed to LIKE without QueryBuilder.contains, so
        // it matches exactly as given unless it carries its own wildcards. Only links whose
        // taggable_type is PROJECT are kept.
        return QueryBuilder.create(60)
            .select("local_tag_link", true, "taggable_id")
            .selectLong(i, false)
            .from("local_tag_link")
            .join(
                new QueryBuilder.Join("local_tag", "_id", "local_tag_link", "tag_id")
                    .where("local_tag", "category", category.dbValue)
                    .where("local_tag", "name", QueryBuilder.Comparison.LIKE, String.valueOf(name))
            )
            .where("local_tag_link", "taggable_type", Taggable.TaggableType.PROJECT.dbValue);
    }

    /**
     * Returns the given id when a project row was deleted and -1 when none matched.
     */
    @Override
    public final long deleteProject(final long id) {
        final CaptureManager captures = DataLayerFactory.environments();
        long resultId = id;
        // Capture files for both USER and WHITEPAGE captures are listed before the row is deleted,
        // while the project still exists.
        List<File> filesToDelete = captures.listCaptureFiles(BaseCapture.CaptureType.USER, id);
        filesToDelete.addAll(captures.listCaptureFiles(BaseCapture.CaptureType.WHITEPAGE, id));

        final QueryBuilder projectSelectQuery = QueryBuilder.create(30);
        projectSelectQuery.select("project", false, "project_photo");
        projectSelectQuery.from("project");
        projectSelectQuery.where("project", "_id", id);

        // Reads the project_photo column as a file so the photo can join the deletion list; load
        // runs in the finally block, so it happens even if reading fails.
        final CursorReader reader = this.database.database.query(projectSelectQuery.toString(), CursorReader.DataType.FILE);

        try {
            while (reader.refresh()) {
                // Add the file
                final Optional<File> screenshotFile = reader.findFile(0);
                if (screenshotFile.isPresent()) {
                    filesToDelete.add(screenshotFile.get());
                }
            }
        } finally {
            reader.load();
        }

        try {
            // setTransactionSuccessful is reached only if the delete does not throw;
            // endTransaction always runs.
            this.database.database.beginTransaction();

            // A delete count of zero or less means no project had this id, so -1 is returned.
            if (this.database.database.delete("project", QueryBuilder.whereEqualsClause(
                "project", "_id", id
            )) <= 0) {
                resultId = -1;
            }

            this.database.database.setTransactionSuccessful();
        } finally {
            this.database.database.endTransaction();
        }

        // Files are removed only after the transaction ends, and they are removed even when no row
        // matched. Null or missing files are skipped, and the result of each delete is ignored.
        for (final File file : filesToDelete) {
            if (file != null && file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }

        return resultId;
    }

    @Override
    public final long insertProject(final Project item, final boolean isSynced) {
        final TypedValues values = new TypedValues();
        final List<TypedValues> valuesList = new ArrayList<>(1);
        final List<TableRows> tableRows = new ArrayList<>(1);
        // updated_at is set to the current time on insert; the synced flag becomes is_visible.
        values.putString("updated_at", DateUtils.now());
        values.putString("name", item.name());
        values.putString("environment_type", item.environment().type().dbValue());
        values.putString("project_photo", item.photo().orNull());
        values.putBoolean("is_visible", isSynced);
        valuesList.add(values);
        tableRows.add(new TableRows("project", valuesList));
        // Only one row is written, so the first id returned by insertAll is the new project's.
        return this.database.database.insertAll(tableRows).get(0);
    }

    @Override
    public final void updateProject(final Project item) {
        // Only name and photo are updated, so updated_at keeps its insert value.
        final List<TypedValues> values = new ArrayList<>(1);
        final List<TableRows> tableRows = new ArrayList<>(1);
        final TypedValues rowValues = new TypedValues();
        rowValues.putString("name", item.name());
        rowValues.putString("project_photo", item.photo().orNull());
        values.add(rowValues);
        tableRows.add(new TableRows("project", values));
        this.database.database.update(tableRows, QueryBuilder.whereEqualsClause(
            "project", "_id", item.id()
        ));
    }

    @Override
    public final void addConfigs(final long projectId, final List<Long> configuratorServerIds) {
        // An empty list skips the database, so no empty batch is written.
        if (!configuratorServerIds.isEmpty()) {
            final List<TypedValues> valuesList = new ArrayList<>(configuratorServerIds.size());
            final List<TableRows> tableRowsList = new ArrayList<>(1);
            for (final Long configuratorServerId : configuratorServerIds) {
                final long configId = configuratorServerId;
                final TypedValues values = new TypedValues();
                values.putLong("project_id", projectId);
                values.putLong("config_id", configId);
                valuesList.add(values);
            }
            tableRowsList.add(new TableRows("project_config_relationship", valuesList));
            this.database.database.insertAll(tableRowsList);
        }
    }

    @Override
    public final void removeConfigs(final long projectId, final List<Long> configuratorServerIds) {
        final Database db = this.database.database;
        final QueryBuilder query = QueryBuilder.create(70);
        // The DELETE text is appended directly to the builder's SQL; the where and whereIn calls
        // then add the project id and the config id list as conditions.
        query.sql.append("DELETE FROM ").append("project_config_relationship");
        db.execute(
            query.where("project_config_relationship", "project_id", projectId)
                .whereIn("project_config_relationship", "config_id", configuratorServerIds)
                .toString()
        );
    }

}
