/*
 * Gives data access to the cart table, where each row stores a quantity of one furniture
 * configuration within a linked project. Reads loop a CursorReader over SQL built with
 * QueryBuilder. Writes go through the shared database wrapper inside begin,
 * setTransactionSuccessful and end blocks. Deletions all funnel into deleteByIds, which also
 * removes hidden projects that are left without cart rows. saveRecapViews inserts rows and writes
 * the generated ids back onto the views, and updateRecapView later uses those ids to rewrite
 * quantity, hashcode and variant.
 */
package com.talrerel.osmose.core.cart;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.configuration.ProjectStore;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import io.reactivex.FlowableEmitter;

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
        // Both foreign keys are declared ON DELETE CASCADE, so where foreign keys are enforced,
        // deleting the referenced configuration or project also removes its cart rows.
        database.database.execute(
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
        database.database.execute("CREATE INDEX cart_configuration_id_idx ON cart(configuration_id ASC)");
        database.database.execute("CREATE INDEX cart_similarity_hashcode_idx ON cart(similarity_hashcode ASC)");
    }

    @Override
    final void dropTable() {
        TableUtils.dropTable(database.database, "cart", true);
    }

    public final Completable deleteAll() {
        // The id query runs as soon as deleteAll is called, not when the returned Completable is
        // subscribed. Rows added between the two are therefore not deleted.
        final CursorReader c = database.database.query(
                QueryBuilder.create(30).select("cart", true, "_id").from("cart").toString(),
                CursorReader.DataType.LONG
        );
        final List<Long> ids = new ArrayList<>();
        try {
            while (c.refresh()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.load();
        }

        return deleteByIds(ids);
    }

    /**
     * Streams the cart as recap views, one for each row whose project and configuration can still
     * be found, with the row's quantity.
     */
    public final Flowable<ProjectRecapView> contentAsObservable() {
        // With BUFFER, every emitted view is kept in an unbounded queue when the downstream
        // requests more slowly than CartSubscriber produces.
        return Flowable.create(new CartSubscriber(this), BackpressureStrategy.BUFFER);
    }

    /**
     * Emits all matching ids as a single list item and then completes; a project with no cart rows
     * yields an empty list. If the emitter is cancelled by the time reading ends, nothing is
     * emitted and it is not completed.
     */
    public static void emitCartIdsOfProject(CartTable cartTable, Long projectId, FlowableEmitter emitter) {
        final List<Long> ids = Lists.newArrayList();
        final CursorReader cursor = cartTable.database.database.query(
                QueryBuilder
                        .create(50)
                        .select("cart", true, "_id").from("cart")
                        .where("cart", "linked_project", projectId)
                        .toString(),
                CursorReader.DataType.LONG
        );
        try {
            while (cursor.refresh()) {
                ids.add(cursor.getLong(0));
            }
            if (!emitter.isCancelled()) {
                emitter.onNext(ids);
                emitter.onComplete();
            }
        } catch (Exception ex) {
            emitter.onError(ex);
        } finally {
            cursor.load();
        }
    }

    /**
     * Deletes every cart row linked to the project, through deleteByIds.
     */
    public final Completable deleteProject(final Long projectId) {
        // The query only runs on subscription. The single list it emits is passed to deleteByIds,
        // and the returned Completable completes when that deletion completes.
        return Flowable.create((FlowableEmitter<List<Long>> emitter) -> emitCartIdsOfProject(this, projectId, emitter),
                BackpressureStrategy.BUFFER).flatMapCompletable(this::deleteByIds);
    }

    public final Completable deleteByIds(final List<Long> ids) {
        // Nothing runs until subscription, and then it runs on the io scheduler. The order
        // matters: linked project ids must be read before the rows are deleted, and the orphan
        // check must run afterwards so that it sees the cart without them.
        return Completable
                .fromAction(new Action() {
                    @Override
                    public final void run() {
                        // The same project id may appear several times here, once for each deleted
                        // row that links to it, and the whereIn below uses the list as a filter.
                        final List<Long> projects = Lists.newArrayList();
                        {
                            final CursorReader cursor = database.database.query(
                                    QueryBuilder
                                            .create(50)
                                            .select("cart", true, "linked_project").from("cart")
                                            .whereIn("cart", "_id", ids)
                                            .toString(),
                                    CursorReader.DataType.LONG
                            );
                            try {
                                while (cursor.refresh()) {
                                    projects.add(cursor.getLong(0));
                                }
                            } finally {
                                cursor.load();
                            }
                        }

                        try {
                            // setTransactionSuccessful is only reached when the delete does not
                            // throw, while endTransaction in finally closes the transaction in
                            // every case.
                            database.database.beginTransaction();
                            database.database.delete("cart", QueryBuilder.whereInClause("cart", "_id", ids));
                            database.database.setTransactionSuccessful();
                        } finally {
                            database.database.endTransaction();
                        }

                        // Hidden projects that were linked to the deleted entries and are no longer used by the cart
                        final List<Long> projectIds = Lists.newArrayList();
                        {
                            // A project is kept only if it was linked to a deleted row, is not
                            // visible, and no remaining cart row links to it. Visible projects are
                            // never removed here.
                            CursorReader cursor = database.database.query(
                                    QueryBuilder
                                            .create(50)
                                            .select("project", true, "_id").from("project")
                                            .whereIn("project", "_id", projects)
                                            .where("project", "is_visible", false)
                                            .whereNotExists(QueryBuilder.create(30)
                                                            .select("cart", false, "_id").from("cart")
                                                            .whereEqualsColumn("cart", "linked_project", "project", "_id")
                                            )
                                            .toString(),
                                    CursorReader.DataType.LONG
                            );
                            try {
                                while (cursor.refresh()) {
                                    projectIds.add(cursor.getLong(0));
                                }
                            } finally {
                                cursor.load();
                            }
                        }

                        ProjectStore projectStore = DataLayerFactory.projects();
                        // Each project is deleted one at a time, outside the cart transaction
                        // above.
                        for (long projectId : projectIds) {
                            projectStore.projectDao().deleteProject(projectId);
                        }
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * All groups are inserted inside one transaction. A group with no views is skipped entirely,
     * so its project is neither saved nor prepared.
     */
    public static void saveRecapViews(CartTable cartTable, List<RecapViewsByProject> recapViews,
                                      Optional projectOption, boolean projectFlag) {
        try {
            cartTable.database.database.beginTransaction();
            for (RecapViewsByProject recap : recapViews) {
                Project project = recap.project();
                List<ProjectRecapView> views = recap.items();
                if (!views.isEmpty()) {
                    // The rows below read project.id() and the ids of the project's stored
                    // configurations, so the project is saved and prepared before they are built.
                    DataLayerFactory.projects().saveProject(project, false);
                    DataLayerFactory.projects().prepareProject(project, projectOption, projectFlag);
                    List<TypedValues> rows = new ArrayList<>(views.size());
                    List<TableRows> tables = new ArrayList<>(1);
                    for (ProjectRecapView view : views) {
                        TypedValues values = new TypedValues();
                        // The configuration takes the database id of its counterpart stored in the project
                        view.getConfiguration()
                                .setId(project.getConfiguration(view.getConfiguration().instanceId(),
                                true).get().getId());
                        // If the project has no configuration with this instance id, the Guava
                        // Optional.get above throws IllegalStateException. The transaction is then
                        // not marked successful.
                        values.putLong("configuration_id", Long.valueOf(view.getConfiguration().getId()));
                        // similarity_hashcode stores the view's hashCode at the time of saving,
                        // and updateRecapView refreshes it when the view changes.
                        values.putInteger("similarity_hashcode", Integer.valueOf(view.hashCode()));
                        values.putInteger("quantity", Integer.valueOf(view.getQuantity()));
                        values.putLong("linked_project", Long.valueOf(project.id()));
                        rows.add(values);
                    }
                    tables.add(new TableRows("cart", rows));
                    // Ids are mapped back by position, so insertedIds must come back in the same
                    // order as the rows. For example, with three views, insertedIds.get(2) becomes
                    // the id of views.get(2).
                    List<Long> insertedIds = cartTable.database.database.insertAll(tables);
                    for (int i = 0; i < views.size(); i++) {
                        views.get(i).setId(insertedIds.get(i).longValue());
                    }
                }
            }
            cartTable.database.database.setTransactionSuccessful();
        } finally {
            cartTable.database.database.endTransaction();
        }
    }

    /**
     * Rewrites the quantity and hashcode of the row with the view's id. For furniture with several
     * variants it also rewrites the variant_id of the configuration row, and all of this happens
     * in one transaction.
     */
    public static void updateRecapView(CartTable cartTable, ProjectRecapView view) {
        try {
            cartTable.database.database.beginTransaction();
            TypedValues values = new TypedValues();
            List<TypedValues> rows = new ArrayList<>(1);
            List<TableRows> tables = new ArrayList<>(1);
            values.putInteger("similarity_hashcode", Integer.valueOf(view.hashCode()));
            values.putInteger("quantity", Integer.valueOf(view.getQuantity()));
            rows.add(values);
            tables.add(new TableRows("cart", rows));
            cartTable.database.database.update(tables, QueryBuilder.whereEqualsClause("cart", "_id", Long.valueOf(view.getId())));
            Furniture furniture = view.getConfiguration().furniture();
            if (furniture.hasMultipleVariants()) {
                TypedValues variantValues = new TypedValues();
                List<TypedValues> variantRows = new ArrayList<>(1);
                List<TableRows> variantTables = new ArrayList<>(1);
                // When no variant is current, variant_id is written as null rather than left
                // unchanged.
                variantValues.putLong("variant_id",
                        furniture.currentVariant().isPresent()
                        ? Long.valueOf(furniture.currentVariant().get().id()) : null);
                variantRows.add(variantValues);
                variantTables.add(new TableRows("furniture_configuration", variantRows));
                cartTable.database.database.update(variantTables,
                        QueryBuilder.whereEqualsClause("furniture_configuration", "_id",
                                Long.valueOf(view.getConfiguration().getId())));
            }
            cartTable.database.database.setTransactionSuccessful();
        } finally {
            cartTable.database.database.endTransaction();
        }
    }
}
