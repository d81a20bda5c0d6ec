package com.talrerel.osmose.core.cart;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.QueryBuilder2;
import com.talrerel.osmose.core.database.sql.RowValues;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.database.sql.TableValues;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.datalayer.projects.ProjectStore;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;

import io.b.b_2;
import io.b.d.a_2;
import io.b.g_2;

import java.util.ArrayList;
import java.util.List;

public final class CartTable extends BaseDao {

    CartTable(
            DatabaseManager database,
            DataLayerFactory.DataLayerType type
    ) {
        super(database, type);
    }

    @Override
    final void createTable() {
        // Both foreign keys declare ON DELETE CASCADE, so removing a configuration or a project
        // also removes the cart rows that point to it. The delete code below relies on this for
        // the project link.
        database.db.execute(
                "CREATE TABLE cart (" +
                        "_id INTEGER PRIMARY KEY," +
                        "similarity_hashcode INTEGER," +
                        "configuration_id INTEGER," +
                        "quantity INTEGER," +
                        "linked_project INTEGER, " +
                        "FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE, " +
                        "FOREIGN KEY (linked_project) REFERENCES project (_id) ON DELETE CASCADE " +
                        ")"
        );
        // Only configuration_id and similarity_hashcode get indexes. Filters on linked_project,
        // used by the project lookups below, scan the table.
        database.db.execute("CREATE INDEX cart_configuration_id_idx ON cart(configuration_id ASC)");
        database.db.execute("CREATE INDEX cart_similarity_hashcode_idx ON cart(similarity_hashcode ASC)");
    }

    @Override
    final void dropTable() {
        TableUtils.dropTable(database.db, "cart", true);
    }

    /**
     * Collects every id and goes through deleteByIds instead of a bare DELETE. That way hidden
     * projects left without cart rows are removed as well.
     */
    public final b_2 deleteAll() {
        final CursorReader c = database.db.query(
                QueryBuilder2.create(30).select("cart", true, "_id").from("cart").toString(),
                CursorReader.DataType.LONG
        );
        final List<Long> ids = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }

        return deleteByIds(ids);
    }

    /**
     * Sends the ids of all cart rows linked to the project as one single list. An exception raised
     * while reading goes to the emitter instead of being thrown. The cursor is closed in every
     * case.
     */
    public static void emitCartIdsOfProject(CartTable cartTable, Long projectId, g_2 emitter) {
        final List<Long> ids = Lists.b();
        final CursorReader cursor = cartTable.database.db.query(
                QueryBuilder2
                        .create(50)
                        .select("cart", true, "_id").from("cart")
                        .whereEquals("cart", "linked_project", projectId)
                        .toString(),
                CursorReader.DataType.LONG
        );
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            if (!emitter.b()) {
                emitter.a(ids);
                emitter.a();
            }
        } catch (Exception ex) {
            emitter.a(ex);
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the given cart rows in one transaction, then removes hidden projects that no longer
     * have any cart row.
     */
    public final b_2 deleteByIds(final List<Long> ids) {
        return b_2
                .a(new a_2() {
                    @Override
                    public final void a() {
                        // Linked projects must be read before the delete, because afterwards the
                        // rows that name them are gone.
                        final List<Long> projects = Lists.b();
                        {
                            final CursorReader cursor = database.db.query(
                                    QueryBuilder2
                                            .create(50)
                                            .select("cart", true, "linked_project").from("cart")
                                            .whereIn("cart", "_id", ids)
                                            .toString(),
                                    CursorReader.DataType.LONG
                            );
                            try {
                                while (cursor.moveToNext()) {
                                    projects.add(cursor.getLong(0));
                                }
                            } finally {
                                cursor.close();
                            }
                        }

                        try {
                            database.db.beginTransaction();
                            database.db.delete("cart", QueryBuilder2.whereInClause("cart", "_id", ids));
                            database.db.setTransactionSuccessful();
                        } finally {
                            database.db.endTransaction();
                        }

                        // Hidden projects that were linked to the deleted entries and are no longer used by the cart
                        final List<Long> projectIds = Lists.b();
                        {
                            // This runs after the delete has committed, so the rows just removed
                            // no longer count as users of a project. Visible projects are always
                            // kept.
                            CursorReader cursor = database.db.query(
                                    QueryBuilder2
                                            .create(50)
                                            .select("project", true, "_id").from("project")
                                            .whereIn("project", "_id", projects)
                                            .whereFlag("project", "is_visible", false)
                                            .whereNotExists(QueryBuilder2.create(30)
                                                            .select("cart", false, "_id").from("cart")
                                                            .whereColumnsEqual("cart", "linked_project", "project", "_id")
                                            )
                                            .toString(),
                                    CursorReader.DataType.LONG
                            );
                            try {
                                while (cursor.moveToNext()) {
                                    projectIds.add(cursor.getLong(0));
                                }
                            } finally {
                                cursor.close();
                            }
                        }

                        ProjectStore projectStore = DataLayerFactory.projects();
                        // Each project is deleted on its own, outside the cart transaction. A
                        // failure here leaves the cart rows already deleted.
                        for (long projectId : projectIds) {
                            projectStore.projectDao().deleteProject(projectId);
                        }
                    }
                })
                .b(io.b.j.a_2.a());
    }

    /**
     * All groups are written in one transaction. setTransactionSuccessful is reached only when
     * every group saved without an exception.
     */
    public static void saveRecapViews(CartTable cartTable, List<RecapViewsByProject> recapViews,
                                      Optional projectOption, boolean projectFlag) {
        try {
            cartTable.database.db.beginTransaction();
            for (RecapViewsByProject recap : recapViews) {
                Project project = recap.project();
                List<ProjectRecapView> views = recap.items();
                // A group with no views is skipped entirely, and its project is not saved either.
                if (!views.isEmpty()) {
                    // The project and its contents are saved first, so the configuration lookup
                    // below can read their database ids.
                    DataLayerFactory.projects().saveProject(project, false);
                    DataLayerFactory.projects().saveProjectContents(project, projectOption, projectFlag);
                    List<RowValues> rows = new ArrayList<>(views.size());
                    List<TableValues> tables = new ArrayList<>(1);
                    for (ProjectRecapView view : views) {
                        RowValues values = new RowValues();
                        // The configuration takes the database id of its counterpart stored in the project
                        view.getConfiguration()
                                .setId(((Configuration) project.getConfiguration(view.getConfiguration().instanceId(),
                                true).c()).getId());
                        values.put("configuration_id", Long.valueOf(view.getConfiguration().getId()));
                        // similarity_hashcode holds view.hashCode(). It has to be rewritten
                        // whenever the view changes, as updateRecapView does.
                        values.put("similarity_hashcode", Integer.valueOf(view.hashCode()));
                        values.put("quantity", Integer.valueOf(view.getQuantity()));
                        values.put("linked_project", Long.valueOf(project.id()));
                        rows.add(values);
                    }
                    tables.add(new TableValues("cart", rows));
                    // Inserted ids are matched to views by position. This needs exactly one id per
                    // row, in row order; for example, the third view takes insertedIds.get(2).
                    List<Long> insertedIds = cartTable.database.db.insert(tables);
                    for (int i = 0; i < views.size(); i++) {
                        views.get(i).setId(insertedIds.get(i).longValue());
                    }
                }
            }
            cartTable.database.db.setTransactionSuccessful();
        } finally {
            cartTable.database.db.endTransaction();
        }
    }

    /**
     * Only similarity_hashcode and quantity change in the cart row. The configuration and project
     * links stay as they were.
     */
    public static void updateRecapView(CartTable cartTable, ProjectRecapView view) {
        try {
            cartTable.database.db.beginTransaction();
            RowValues values = new RowValues();
            List<RowValues> rows = new ArrayList<>(1);
            List<TableValues> tables = new ArrayList<>(1);
            values.put("similarity_hashcode", Integer.valueOf(view.hashCode()));
            values.put("quantity", Integer.valueOf(view.getQuantity()));
            rows.add(values);
            tables.add(new TableValues("cart", rows));
            cartTable.database.db.update(tables, QueryBuilder2.whereEqualsClause("cart", "_id", Long.valueOf(view.getId())));
            Furniture furniture = view.getConfiguration().furniture();
            // variant_id is written only for furniture with several variants. With no current
            // variant, the column is set to null.
            if (furniture.hasMultipleVariants()) {
                RowValues variantValues = new RowValues();
                List<RowValues> variantRows = new ArrayList<>(1);
                List<TableValues> variantTables = new ArrayList<>(1);
                variantValues.put("variant_id",
                        furniture.currentVariant().isPresent()
                        ? Long.valueOf(((FurnitureVariant) furniture.currentVariant().c()).id()) : null);
                variantRows.add(variantValues);
                variantTables.add(new TableValues("furniture_configuration", variantRows));
                cartTable.database.db.update(variantTables,
                        QueryBuilder2.whereEqualsClause("furniture_configuration", "_id",
                                Long.valueOf(view.getConfiguration().getId())));
            }
            cartTable.database.db.setTransactionSuccessful();
        } finally {
            cartTable.database.db.endTransaction();
        }
    }
}
