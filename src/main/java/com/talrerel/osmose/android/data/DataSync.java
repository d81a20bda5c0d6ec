/*
 * Serves as the core's application context and analytics sink. initialize builds one instance and
 * registers it with AppController and Tracking. The package-level run methods build the platform
 * objects, open the catalog cache and local database, and log one Firebase event. init, release,
 * send and dispatch each hand their work to a runnable created with this instance. The getters
 * return fields that stay null until runSimpleAction has filled them.
 */
package com.talrerel.osmose.android.data;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.tracking.Tracking;
import com.talrerel.osmose.core.analytics.AnalyticsSink;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.analytics.ApplicationContext;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.storage.StorageStatus;

import java.util.Map;

/**
 * Android context of the core: the platform objects are built in init, the databases opened in
 * release (the core storage exists by then), and analytics events go to Firebase.
 */
public final class DataSync implements ApplicationContext, AnalyticsSink {

    /**
     * Application context only, since the instance is held by the static registrations in
     * initialize.
     */
    private final Context context;
    private AndroidController settings;
    private AppFileProvider files;
    private ContextModelApp models;
    private ResourceCacheSettings storage;
    private FirebaseAnalytics analytics;

    private DataSync(final Context context) {
        this.context = context.getApplicationContext();
    }

    public static void initialize(final Context context) {
        final DataSync sync = new DataSync(context);
        AppController.init(sync);
        Tracking.setSink(sync);
    }

    static void runSimpleAction(final DataSync sync) {
        // Reuses the existing AndroidController instance when one is set, otherwise builds a new
        // one.
        sync.settings = AndroidController.instance != null ? AndroidController.instance : new AndroidController(sync.context);
        sync.files = new AppFileProvider(sync.context.getCacheDir(), sync.context);
        sync.models = new ContextModelApp(sync.context);
        sync.storage = new ResourceCacheSettings(sync.context);
        sync.analytics = FirebaseAnalytics.getInstance(sync.context);
        // Collection is switched on or off by the is_analytics_enabled resource.
        sync.analytics.setAnalyticsCollectionEnabled(sync.context.getResources().getBoolean(R.bool.is_analytics_enabled));
    }

    static void runSecondAction(final DataSync sync) {
        CatalogCache.initialize(sync.context);
        LocalDatabase.initialize(sync.context);
    }

    /** Logs one event; timed events carry their duration. */
    static void runParameterizedAction(final DataSync sync, final String name, final boolean timed) {
        // Logs the bundle stored just before by send (untimed) or dispatch (timed), under the
        // given event name.
        sync.analytics.logEvent(name, timed ? sync.pendingTimed : sync.pending);
    }

    /**
     * Each event replaces the whole bundle. send and dispatch are synchronized, so filling a
     * bundle and running its runnable happen under one lock.
     */
    private Bundle pending = new Bundle();
    private Bundle pendingTimed = new Bundle();

    @Override
    public void init() {
        SimpleActionRunnable.create(this).run();
    }

    @Override
    public void release() {
        SecondActionRunnable.create(this).run();
    }

    @Override
    public synchronized void send(final AnalyticsEvent event) {
        pending = toBundle(event);
        // The category names the Firebase event, with "event" used when it is absent.
        ParameterizedActionRunnable.create(this, event.category.or("event"), false).run();
    }

    @Override
    public synchronized void dispatch(final AnalyticsEvent event) {
        pendingTimed = toBundle(event);
        ParameterizedActionRunnable.create(this, event.category.or("event"), true).run();
    }

    /**
     * Absent values are left out. Example: action "open" with parameters {2: "x"} gives action
     * "open" and parameter_2 "x".
     */
    private static Bundle toBundle(final AnalyticsEvent event) {
        final Bundle bundle = new Bundle();
        if (event.action.isPresent()) bundle.putString("action", event.action.get());
        if (event.label.isPresent()) bundle.putString("label", event.label.get());
        if (event.mode.isPresent()) bundle.putString("mode", event.mode.get());
        if (event.durationMs.isPresent()) bundle.putLong("duration_ms", event.durationMs.get());
        for (final Map.Entry<Integer, String> parameter : event.parameters.entrySet()) {
            bundle.putString("parameter_" + parameter.getKey(), parameter.getValue());
        }
        return bundle;
    }

    @Override
    public AnalyticsSink getAnalytics() {
        return this;
    }

    @Override
    public AppSettings getAction() {
        return settings;
    }

    @Override
    public StorageStatus getStorage() {
        return storage;
    }

    @Override
    public FileApp getFiles() {
        return files;
    }

    @Override
    public ModelApp getModels() {
        return models;
    }
}
