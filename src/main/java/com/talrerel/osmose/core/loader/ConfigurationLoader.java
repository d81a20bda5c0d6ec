/*
 * Static helpers for opening configurations. resolveMode picks the 3D mode a project state opens
 * in, and toRenderMode maps that mode onto the renderer's mode. loadConfiguration fetches one
 * configuration off the main thread. readFile, projectsFromJson and singleProject back the JSON
 * loading functions of this package. loadConfiguration keeps its subscription in a DisposableMap
 * under the "Configuration" key, so each new load disposes the previous one before that one's
 * callbacks fire.
 */
package com.talrerel.osmose.core.loader;

import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.export.json.project.JsonProjectSource;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.configuration.ProjectStore;
import com.talrerel.osmose.core.exception2.ModelException;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.util.json.JsonNode;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public final class ConfigurationLoader {
    /**
     * The mode is chosen in this order: the environment type's required mode, then the mode stored
     * on the state, then a default from settings. Only when settings say SERVER_DEFAULT is the
     * default worked out from data. It is VIEWER unless the configuration has furniture and is not
     * a room; in that case the catalog's mode is used, and it may be handed on to the company
     * found for that furniture.
     */
    public static Mode3d resolveMode(final ProjectState state) {
        Mode3d defaultMode = AppController.getSettings().getRenderMode();

        if (defaultMode == Mode3d.SERVER_DEFAULT) {
            defaultMode = Mode3d.VIEWER;

            Optional<Configuration> configurationOpt = state.resolveSingleConfiguration();
            if (!configurationOpt.isPresent()) {
                // With no single configuration on the state, the room configuration of the
                // project's environment is used instead.
                configurationOpt = Optional.of(state.project.environment().room().configuration());
            }

            // Without furniture the default stays VIEWER.
            if (configurationOpt.isPresent() && configurationOpt.get().furniture() != null) {
                if (configurationOpt.get().isRoom()) {
                    defaultMode = Mode3d.VIEWER;
                } else {
                    defaultMode = configurationOpt.get().furniture().catalog().getVisualizationMode();
                }
                // Only reachable through the catalog branch, since the room branch sets VIEWER.
                if (defaultMode == Mode3d.USE_COMPANY_VALUE) {
                    defaultMode = Repositories.companies()
                            .findByFurniture(configurationOpt.get().furniture())
                            .getVisualizationMode();
                }
            }
        }
        // Example: settings SERVER_DEFAULT, a non-room configuration whose catalog mode is AR,
        // state.mode3d absent and no required mode gives AR.
        final Mode3d mode = state.mode3d.isPresent() ? state.mode3d.get() : defaultMode;
        if (state.project.environment().type().required3dMode().isPresent()) {
            return state.project.environment().type().required3dMode().get();
        } else {
            return mode;
        }
    }

    /**
     * Several editing and freeze variants share one render mode; any mode not listed, VIEWER
     * included, falls through to the viewer render mode.
     */
    public static RenderModeManager.RenderMode toRenderMode(final Mode3d mode) {
        final RenderModeManager.RenderMode mode3d;
        switch (mode) {
            case AR:
                mode3d = RenderModeManager.RenderMode.RENDER_MODE_AR;
                break;
            case FREEZE:
            case FREEZE_PRECOMPUTED:
            case ERASER:
            case EXPOSURE_FIX:
                mode3d = RenderModeManager.RenderMode.RENDER_MODE_FREEZE;
                break;
            case FREEZE_WHITE_PAGE:
                mode3d = RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER;
                break;
            case LINE_EDITOR:
                mode3d = RenderModeManager.RenderMode.RENDER_MODE_LINE_EDITOR;
                break;
            case MASK_EDITOR:
                mode3d = RenderModeManager.RenderMode.RENDER_MODE_EDITOR;
                break;
            case VERTICALITY:
                mode3d = RenderModeManager.RenderMode.RENDER_MODE_Y_UP_EDITION;
                break;
            case WHITEPAGE_CAMERA:
            case WHITEPAGE_EDITOR:
                mode3d = RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_EDITOR;
                break;
            default:
                mode3d = RenderModeManager.RenderMode.RENDER_MODE_VIEWER;
        }
        return mode3d;
    }

    public static void loadConfiguration(
            final long configurationId,
            final Optional<ParametricInformation> parametricInformation,
            final DisposableMap disposables,
            final Consumer<Configuration> success,
            final Consumer<Throwable> error) {
        // Fully qualified because that class has the same simple name as this one; its
        // emitConfiguration pushes the loaded configuration into the emitter.
        final com.talrerel.osmose.core.configuration.ConfigurationLoader store = DataLayerFactory.configurations();
        final Flowable<Configuration> configuration = Flowable.create(
                emitter -> com.talrerel.osmose.core.configuration.ConfigurationLoader.emitConfiguration(store, configurationId, parametricInformation, emitter),
                BackpressureStrategy.BUFFER);
        // The work runs on the IO scheduler and results arrive on the scheduler from settings,
        // where the success and error consumers run.
        final Disposable subscription = configuration.subscribeOn(Schedulers.io()).cache().observeOn(AppController.getSettings().getScheduler()).subscribe(success, error);
        disposables.replace("Configuration", subscription);
    }

    /**
     * Reads the whole file as text with the platform's default charset.
     */
    public static String readFile(final File file, final File ignored) throws IOException {
        return Files.toString(file, Charset.defaultCharset());
    }

    static List<Project> projectsFromJson(final JsonNode node) {
        // Builds a data layer over the parsed JSON and queries its project store without a search;
        // ProjectListFunction calls this.
        final ProjectStore projects = DataLayerFactory.create(new JsonProjectSource(node))
                .getProjects();
        final Optional<ProjectSearch> search = Optional.absent();
        return projects.queryProjects(Optional.absent(), false, search);
    }

    static Project singleProject(final List<Project> projects) {
        // Any count but one raises a ModelException; for example, two projects gives "Extracted 2
        // projects from json file !". reportLoadError turns that class into the invalid-project
        // message.
        if (projects.size() != 1) {
            throw new ModelException("Extracted " + projects.size() + " projects from json file !");
        }
        return projects.get(0);
    }

}
