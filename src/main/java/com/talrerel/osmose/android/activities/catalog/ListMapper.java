/*
 * Singleton function that turns a category list into the data layer's server-capture stream for
 * those categories. CatalogFragment's ALL_CHILDREN load uses it after the furniture stream, so
 * captures follow furniture. It holds no state, so one instance serves every call.
 */
package com.talrerel.osmose.android.activities.catalog;

import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

import java.util.List;

final class ListMapper
        implements Function<List<Category>, Publisher<ServerCapture>> {

    private static final ListMapper INSTANCE = new ListMapper();

    private ListMapper() { }

    public static Function<List<Category>,
            Publisher<ServerCapture>> getInstance() {
        return INSTANCE;
    }

    @Override
    public final Publisher<ServerCapture> apply(List<Category> categories) {
        return DataLayerFactory.serverCaptures().loadCaptures(categories);
    }
}
