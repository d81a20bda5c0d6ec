/*
 * Streams every cart row as a ProjectRecapView into a Flowable emitter.
 * CartTable.contentAsObservable wraps it in Flowable.create, so the query runs once for each
 * subscription, on the subscribing thread. Each row's linked project is loaded through
 * DataLayerFactory and cached for the rest of the loop. The configuration is then picked from that
 * project by the row's configuration id. Rows whose project or configuration cannot be found are
 * skipped without an error.
 */
package com.talrerel.osmose.core.cart;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import java.util.HashMap;

public final class CartSubscriber implements FlowableOnSubscribe<ProjectRecapView> {
    final CartTable cartTable;

    public CartSubscriber(final CartTable cartTable) {
        this.cartTable = cartTable;
    }

    @Override
    public final void subscribe(FlowableEmitter<ProjectRecapView> subscriber) {
        // The five cursor types below follow the cart column order from CartTable.createTable, so
        // index 0 is _id, 2 is configuration_id, 3 is quantity and 4 is linked_project.
        final QueryBuilder b = QueryBuilder.create(50).select("cart", false).from("cart");
        final CursorReader c = cartTable.database.database.query(b.toString(),
                CursorReader.DataType.LONG,
                CursorReader.DataType.INT,
                CursorReader.DataType.LONG,
                CursorReader.DataType.INT,
                CursorReader.DataType.LONG);
        try {
            // Projects already loaded, by database id
            HashMap<Long, Project> cache = Maps.newHashMap();
            // Cancellation is checked before each row, so reading stops as soon as the subscriber
            // cancels, and no completion is sent in that case.
            while (!subscriber.isCancelled() && c.refresh()) {
                Optional<ProjectRecapView> opt = Optional.absent();
                long projectDBId = c.getLong(4);
                Optional<Project> optionalProject;
                // Only found projects are cached, so a missing project is looked up again for
                // every row that links to it. A found project is filled once and then shared by
                // all of its rows.
                if (cache.containsKey(projectDBId)) {
                    optionalProject = Optional.of(cache.get(projectDBId));
                } else {
                    optionalProject = DataLayerFactory.projects().findProject(c.getLong(4));
                    if (optionalProject.isPresent()) {
                        DataLayerFactory.projects().fillProjects(Lists.newArrayList(optionalProject.get()));
                        cache.put(projectDBId, optionalProject.get());
                    }
                }
                if (optionalProject.isPresent()) {
                    Optional<Configuration> optionalConfiguration = optionalProject.get().getConfigurationByDBId(c.getLong(2));
                    if (optionalConfiguration.isPresent()) {
                        opt = Optional.of(new ProjectRecapView(
                                optionalConfiguration.get(),
                                optionalProject.get())
                        );
                        opt.get().setId(c.getLong(0));
                        opt.get().setQuantity(c.getInt(3));
                    }
                }
                if (opt.isPresent()) {
                    subscriber.onNext(opt.get());
                }
            }
            if (!subscriber.isCancelled()) {
                subscriber.onComplete();
            }
        } catch (Exception ex) {
            subscriber.onError(ex);
        } finally {
            // This sits in finally so it runs after a full read, after a cancel, and after an
            // error has been passed to onError.
            c.load();
        }
    }
}
