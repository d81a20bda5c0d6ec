/*
 * Bundles JSON-backed stores behind one service hub. The configuration, capture and project stores
 * are built lazily from the shared JsonProjectSource and then reused, while tags come from the
 * application's own tag storage.
 */
package com.talrerel.osmose.core.export.json.project;

import com.talrerel.osmose.core.c.d.ServiceHub;
import com.talrerel.osmose.core.c.d.store.CaptureStore;
import com.talrerel.osmose.core.c.d.store.ConfigurationStore;
import com.talrerel.osmose.core.c.d.store.ProjectStore;
import com.talrerel.osmose.core.c.d.store.TagStore;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.cart.DatabaseManager;
import com.talrerel.osmose.core.cart.LocalTagDao;

public final class JsonDataSource extends JsonProviderBase implements ServiceHub {

    private ConfigurationStore furnitureSource;
    private CaptureStore captureSource;
    private ProjectStore themeSource;

    public JsonDataSource(JsonProjectSource source) {
        super(source);
    }

    @Override
    public final void execute(Runnable runnable) {
        // Runs the work on the calling thread before returning; nothing is queued.
        runnable.run();
    }

    @Override
    public final ConfigurationStore configurationStore() {
        // Each store is created on the first request, and the same instance is returned
        // afterwards.
        if (null == furnitureSource) {
            furnitureSource = new JsonFurnitureSource(source);
        }
        return furnitureSource;
    }

    @Override
    public final CaptureStore captureStore() {
        if (null == captureSource) {
            captureSource = new JsonCaptureSource(source);
        }
        return captureSource;
    }

    @Override
    public final TagStore tagStore() {
        // Tags are not read from the JSON source; the shared TAGS storage is fetched and cast to
        // LocalTagDao, which fails if it holds another type.
        return (LocalTagDao) Repositories.instance.storage.getStorage(DatabaseManager.StorageType.TAGS);
    }

    @Override
    public final ProjectStore projectStore() {
        if (null == themeSource) {
            themeSource = new JsonProjectProvider(source);
        }
        return themeSource;
    }
}
