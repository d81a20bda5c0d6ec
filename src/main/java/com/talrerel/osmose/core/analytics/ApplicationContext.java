package com.talrerel.osmose.core.analytics;

import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.storage.StorageStatus;

/**
 * Context of the application.
 */
public interface ApplicationContext {
    /**
     * Initializes the context.
     */
    void init();

    /**
     * @return the Analytics context
     */
    AnalyticsSink getAnalytics();

    /**
     * @return the Action context
     */
    AppSettings getAction();

    /**
    * @return the storage status
    */
    StorageStatus getStorage();

    /**
     * Like the other accessors, meant for use after init and before release.
     */
    FileApp getFiles();

    ModelApp getModels();

    /**
     * Releases the context.
     */
    void release();
}
