/*
 * Opens projects and configurations in the configurator. openProject, openConfiguration,
 * openConfigurationById and openAsNewProject each end in openConfigurations. That method checks on
 * the IO scheduler that each configuration has a model or parametric document. It then calls
 * openRequest on the settings scheduler, which hands the state to the pricing service or to saved
 * preferences. Pending opens are tracked in a DisposableMap under one fixed key, so starting a new
 * open disposes an unfinished one. reportLoadError turns load failures into localized warning
 * reports.
 */
package com.talrerel.osmose.core.loader;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.exception.ArgumentException;
import com.talrerel.osmose.core.exception.StateException;
import com.talrerel.osmose.core.exception.TextException;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.report.ReportCallback;
import com.talrerel.osmose.core.exception2.ModelException;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.core.geometry.FloatQuaternion;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.Map;

public final class ConfiguratorOpener {
    /**
     * Result of checking one configuration, or of merging several; NO_MODEL_ERROR reaches the user
     * as the localized no-model message.
     */
    enum ConfigurationStatus {
        VALID,

        NO_MODEL_ERROR
    }

    /**
     * Resets the default variant of every configuration that has furniture, then hands off the
     * state. If the pricing service is resumed, the state goes to its loadState. Otherwise the
     * state and the resolved opening mode are stored as restoration properties and passed to the
     * settings' loadPreferences. The resolved mode is used only in that second branch.
     */
    public static void openRequest(final ProjectState state) {
        final Mode3d mode = ConfigurationLoader.resolveMode(state);
        for (final Configuration configuration : state.project.allConfigurations()) {
            if (configuration.hasFurniture()) {
                configuration.furniture().resetDefaultVariant();
            }
        }
        if (AppController.getPricingService().isResumed()) {
            // Both branches load the state; only the configured, non-clean case may first change
            // the load mode.
            if (AppController.getSettings().isConfigured() && !state.loadMode.isClean()) {
                // Adding configurations to a 3D room, when the pricing service's current mode does
                // not display room configurations, becomes a clean configuration load instead.
                if (state.loadMode.equals(ProjectState.LoadMode.ADD_CONFIGURATIONS)
                        && state.project.environment().type().equals(EnvironmentType.ROOM_3D)
                        && !AppController.getPricingService().getState().mode.displayRoomConfiguration()) {
                    state.loadMode = ProjectState.LoadMode.CLEAN_LOAD_CONFIG;
                }
                AppController.getPricingService().loadState(state);
            } else {
                AppController.getPricingService().loadState(state);
            }
        } else {
            final Map<EditorPresenter.StateKey, Serializable> restorationProperties = Maps.newHashMap();
            restorationProperties.put(EditorPresenter.StateKey.STATE_TO_LOAD, state);
            restorationProperties.put(EditorPresenter.StateKey.OPENING_MODE, mode);
            AppController.getSettings().loadPreferences(restorationProperties);
        }
    }

    // A configuration is valid as soon as it has a model or a parametric document
    static ConfigurationStatus configurationStatus(final Configuration configuration) {
        // Returns at the first typed data whose document is a model or parametric file; a
        // configuration with no typed data, or only other file types, ends as NO_MODEL_ERROR.
        for (final TypedData data : configuration.structure().getTypedDatas()) {
            if (data.document().fileType() == FileType.MODEL) {
                return ConfigurationStatus.VALID;
            }
            if (data.document().fileType() == FileType.PARAM) {
                return ConfigurationStatus.VALID;
            }
        }
        return ConfigurationStatus.NO_MODEL_ERROR;
    }

    // The first non-valid status wins
    static ConfigurationStatus mergeStatuses(final ConfigurationStatus left, final ConfigurationStatus right) {
        // Example: VALID then NO_MODEL_ERROR gives NO_MODEL_ERROR, and once the running result is
        // not VALID it is returned unchanged for every later status.
        if (left == ConfigurationStatus.VALID) {
            if (right == ConfigurationStatus.VALID) {
                return ConfigurationStatus.VALID;
            }
            return right;
        }
        return left;
    }

    /**
     * Checks the state's configurations and opens the state only when the merged status is VALID;
     * otherwise errorHandler receives a TextException with the localized no-model message. A
     * second call disposes a first one that has not finished, because both store their
     * subscription under the same key.
     */
    public static void openConfigurations(
            final DisposableMap disposables,
            final Optional<ScrollCallback> scrollCallback,
            final Consumer<Throwable> errorHandler,
            final ProjectState state) {
        final Observable<ConfigurationStatus> done;

        // A state without configurations needs no check and counts as VALID.
        if (state.project.allConfigurations().isEmpty()) {
            done = Observable.just(ConfigurationStatus.VALID);
        } else {
            done = Observable.fromIterable(state.project.allConfigurations())
                    .map(ConfigurationStatusFunction.instance())
                    .reduce(ConfigurationStatusReducer.instance())
                    .defaultIfEmpty(ConfigurationStatus.VALID)
                    .toObservable();
        }

        // Turns the merged status into the state itself or into an error; any status other than
        // the two handled cases becomes a generic localized RuntimeException.
        final Disposable loader = done.flatMap(new Function<ConfigurationStatus, ObservableSource<ProjectState>>() {
            @Override
            public final ObservableSource<ProjectState> apply(final ConfigurationStatus status) {
                switch (status) {
                    case VALID:
                        return Observable.just(state);
                    case NO_MODEL_ERROR:
                        return Observable.error(new TextException(Model.instance().text(Strings.ERROR_NO_MODEL)));
                    default:
                        return Observable.error(new RuntimeException(Model.instance().text(Strings.ERROR_GENERIC)));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AppController.getSettings().getScheduler()).doOnTerminate(() -> {
            if (scrollCallback.isPresent()) {
                scrollCallback.get().run();
            }
        }).subscribe(ignored -> {
            // openRequest runs on the settings scheduler, and anything it throws goes to the same
            // error handler as a failed check.
            try {
                ConfiguratorOpener.openRequest(state);
            } catch (final Exception e) {
                errorHandler.accept(e);
            }
        }, errorHandler);
        disposables.replace("ConfiguratorOpennerKey", loader);
    }

    public static void openProject(
            final DisposableMap disposables,
            final Consumer<Throwable> errorHandler,
            final Project project,
            final boolean resetTransform) {
        // Builds a clean-load state from the project. With resetTransform, each configuration's
        // placement is replaced by one built from a default FloatVector3 and FloatQuaternion before
        // the check. No scroll callback is used.
        final ProjectState state = new ProjectState();
        state.copyFrom(project);
        // The load mode records the choice made below: true pairs
        // CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS with replaced placements, false keeps the saved
        // placements.
        state.loadMode = resetTransform
                ? ProjectState.LoadMode.CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS
                : ProjectState.LoadMode.CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS;
        //Cleaning config global transformation
        if (resetTransform) {
            for (final Configuration configuration : state.project.configurations.values()) {
                configuration.setTransformations(new Placement(new FloatVector3(), new FloatQuaternion()));
            }
        }
        openConfigurations(disposables, Optional.absent(), errorHandler, state);
    }

    public static void openConfiguration(
            final DisposableMap disposables,
            final Configuration configuration,
            final ProjectState.LoadMode loadMode,
            final Optional<ScrollCallback> scrollCallback,
            final Consumer<Throwable> errorHandler) {
        // Wraps a single configuration in a fresh state with the caller's load mode, so it goes
        // through the same check and open path as a whole project.
        final ProjectState configurationState = new ProjectState();
        configurationState.loadMode = loadMode;
        configurationState.project.addConfiguration(configuration);
        ConfiguratorOpener.openConfigurations(disposables, scrollCallback, errorHandler, configurationState);
    }

    public static void openConfigurationById(
            final DisposableMap disposables,
            final long id,
            final Optional<ParametricInformation> parametricInformation,
            final ProjectState.LoadMode loadMode,
            final Optional<ScrollCallback> scrollCallback,
            final Consumer<Throwable> errorHandler) {
        // Works in two stages, each under its own DisposableMap key: the fetch under
        // "Configuration", then the open under the key used by openConfigurations. Failures from
        // either stage reach the same errorHandler.
        ConfigurationLoader.loadConfiguration(
                id,
                parametricInformation,
                disposables,
                configuration ->
                        ConfiguratorOpener.openConfiguration(
                                disposables, configuration, loadMode, scrollCallback, errorHandler),
                errorHandler);
    }

    public static void openAsNewProject(
            final DisposableMap disposables,
            final ReportCallback reporter,
            final Project project) {
        // Ids are stripped before opening. Errors become warning reports through the reporter
        // rather than reaching a caller's handler, and saved transforms are kept.
        project.removeAllIds();
        openProject(disposables, e -> reporter.onReport(ReportBuilder.warning(e).report), project, false);
    }

    public static void reportLoadError(final ReportCallback reporter, final Throwable throwable) {
        final ReportBuilder builder = ReportBuilder.warning(throwable);
        Strings errorMessageCode = null;
        // Classes are compared exactly, so a subclass of StateException, ArgumentException or
        // ModelException gets no specific message.
        final Class<? extends Throwable> throwableClass = throwable.getClass();
        if (throwableClass.equals(StateException.class)) {
            // A project whose version needs an app update is reported without a stack trace.
            builder.withoutStackTrace();
            errorMessageCode = Strings.ERROR_PROJECT_VERSION_NEEDS_APP_UPDATE;
        } else if (throwableClass.equals(ArgumentException.class)) {
            errorMessageCode = Strings.ERROR_PROJECT_VERSION_UNREADABLE;
        } else if (throwableClass.equals(ModelException.class)) {
            errorMessageCode = Strings.ERROR_PROJECT_INVALID;
        }
        // Other exception classes keep the report that ReportBuilder.warning built, with no
        // localized message added.
        if (errorMessageCode != null) {
            builder.withMessage(Model.instance().text(errorMessageCode));
        }
        reporter.onReport(builder.report);
    }

}
