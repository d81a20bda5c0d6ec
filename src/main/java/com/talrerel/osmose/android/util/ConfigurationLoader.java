/*
 * Opens a saved configuration by id. The core loader fetches it, a parametric configuration
 * without parametric data sends the user to the catalog screen, and any other configuration goes
 * to a close step the caller chooses. loadConfiguration uses the configurator as that step, and
 * openFurniture adds a configuration's furniture to the cart. The optional ListCallback gets true
 * when the configurator's scroll callback fires and false when the catalog screen was started
 * instead.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.loader.ConfiguratorOpener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.util.callback.ListCallback;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import io.reactivex.functions.Consumer;

public final class ConfigurationLoader {
    public static void loadConfiguration(final Activity activity, final DisposableMap disposables, final long configurationId, final ListCallback<Boolean> callback, final Consumer<Throwable> errorCallback) {
        // Uses the VISUALIZE catalog action for the redirect and opens the configuration with
        // CLEAN_LOAD_CONFIG; errors from either step go to errorCallback. A null callback is
        // allowed.
        loadConfigurationWith(activity, disposables, configurationId, callback, errorCallback, CatalogDisplayState.CatalogAction.VISUALIZE, configuration -> ConfiguratorOpener.openConfiguration(disposables, configuration, ProjectState.LoadMode.CLEAN_LOAD_CONFIG, Optional.of((ScrollCallback) () -> {
            if (callback != null) {
                callback.call(true);
            }
        }), errorCallback));
    }

    /**
     * Parametric information is passed only when the configuration has it; host fills two
     * parameters of addToCart.
     */
    public static void openFurniture(final DisposableMap disposables, final CatalogActivityHost host, final Configuration configuration) {
        CartResources.addToCart(disposables, host, host, configuration.furniture().id(),
                configuration.hasParametricInformation() ? Optional.of(configuration.parametricInformation())
                        : Optional.absent());
    }

    public static void loadConfigurationWith(final Activity activity, final DisposableMap disposables, final long configurationId, final ListCallback<Boolean> callback, final Consumer<Throwable> errorCallback, final CatalogDisplayState.CatalogAction action, final ListCallback<Configuration> closeCallback) {
        // The core class shares this class's simple name, so it has to be called by its fully
        // qualified name here.
        com.talrerel.osmose.core.loader.ConfigurationLoader.loadConfiguration(configurationId, Optional.absent(), disposables, configuration -> {
            // Such a configuration is not passed to closeCallback. Instead the catalog screen is
            // started with a display state built from its catalog, the company found for that
            // catalog, and the action, and the callback gets false.
            if (configuration.isParametric() && !configuration.hasParametricInformation()) {
                final Catalog catalog = configuration.furniture().catalog();
                CatalogActivity.start(activity, CatalogDisplayState.forConfiguration(catalog, Repositories.companies().findByCatalog(catalog), configuration, action));
                if (callback != null) {
                    callback.call(false);
                }
            } else {
                // closeCallback must be non-null, since it receives every other configuration.
                closeCallback.call(configuration);
            }
        }, errorCallback);
    }
}
