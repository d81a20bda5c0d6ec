/*
 * Starts AppController with an ApplicationContext built as a dynamic proxy. Its getters hand back
 * the given model app, file layer and settings, plus a do-nothing analytics sink. The default
 * settings are also a proxy. They record the arguments of each call in the shared calls map,
 * answer getViewState and getScheduler with fixed values, and return zero, false or null for
 * everything else. The calls map is static, and only the two-argument init clears it.
 */
package com.talrerel.osmose.core.report;

import com.talrerel.osmose.core.analytics.AnalyticsSink;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.analytics.ApplicationContext;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.project.quote.QuoteGenerator;

import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app controller as the platform does, with settings that record what they receive.
 */
public final class AppFixtures {

    /** Arguments of each call the settings received, by method name. */
    public static final Map<String, List<Object[]>> calls = new HashMap<>();

    private AppFixtures() {
    }

    private static Object defaultValue(final Class<?> type) {
        // A proxy must return a boxed value for a primitive return type, so boolean, int, long,
        // float and double get false or zero. Every other type gets null.
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        }
        return null;
    }

    private static AppSettings settings() {
        return (AppSettings) Proxy.newProxyInstance(
                AppSettings.class.getClassLoader(), new Class<?>[] {AppSettings.class},
                (proxy, method, args) -> {
                    // Object methods are answered here without being recorded: equals compares
                    // identity, hashCode uses the identity hash, and toString returns "settings".
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                : "settings";
                    }
                    calls.computeIfAbsent(method.getName(), k -> new ArrayList<>())
                            .add(args == null ? new Object[0] : args);
                    if (method.getName().equals("getViewState")) {
                        // Every test using these settings sees the view state
                        // CONFIGURATION_REFERENCE.
                        return QuoteGenerator.QuoteStyle.CONFIGURATION_REFERENCE;
                    }
                    if (method.getName().equals("getScheduler")) {
                        // Trampoline runs scheduled work on the calling thread.
                        return Schedulers.trampoline();
                    }
                    return defaultValue(method.getReturnType());
                });
    }

    /** Runs AppController.init with the given application layer and recording settings. */
    public static void init(final ModelApp models, final FileApp files) {
        // Earlier recordings are dropped before the new settings are made. The three-argument
        // overload leaves calls as it is.
        calls.clear();
        init(models, files, settings());
    }

    /** Runs AppController.init with the given application layer and settings. */
    public static void init(final ModelApp models, final FileApp files, final AppSettings settings) {
        AppController.init((ApplicationContext) Proxy.newProxyInstance(
                ApplicationContext.class.getClassLoader(), new Class<?>[] {ApplicationContext.class},
                (proxy, method, args) -> {
                    // Methods are dispatched by name only, and any other method of the context
                    // returns null.
                    switch (method.getName()) {
                        case "getAction":
                            return settings;
                        case "getModels":
                            return models;
                        case "getFiles":
                            return files;
                        case "getAnalytics":
                            // A new analytics proxy is made on each getAnalytics call, and every
                            // call on it returns null.
                            return Proxy.newProxyInstance(AnalyticsSink.class.getClassLoader(),
                                    new Class<?>[] {AnalyticsSink.class}, (sink, call, values) -> null);
                        default:
                            return null;
                    }
                }));
    }
}
