/*
 * Runs one screenshot capture at a time and routes the result. export marks the controller as
 * loading, stores a ScreenshotRequest in the scene state and opens the SCREENSHOT loading state.
 * It then asks the engine either to show screenshot progress or to capture a screenshot with an
 * overlay text built off the main thread. The static callbacks take the controller as an argument:
 * createCapture pairs the pixmap with the pending request, onScreenshotTaken keeps the file and
 * then advances the automation or notifies the export listeners, and onScreenshotError reports the
 * failure. Each completion or failure path clears loading and ends all dialog states, so export
 * can run again.
 */
package com.talrerel.osmose.core.chooser.config;

import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker.LoadingState;
import com.talrerel.osmose.core.configurator.model.ScriptRunner;
import com.talrerel.osmose.core.exception.ChainedException;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.FileExportListener;
import com.talrerel.osmose.core.loader.Screenshots;
import com.talrerel.osmose.core.loader.Screenshots.ScreenshotType;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.geometry.InfoText;

import java.io.File;
import java.io.Serializable;

public final class ScreenshotController implements CaptureFileStore {
    /**
     * Latest request built by export; each accepted export replaces it.
     */
    private ScreenshotRequest request;
    /**
     * Assigned only in onScreenshotTaken while loading is true, and kept until the next accepted
     * screenshot overwrites it; getCacheFile reads it.
     */
    Optional<File> screenshotFile = Optional.absent();
    /**
     * Shared presenter whose state, listeners, dialogs and subscriptions are read by every method
     * here, so it must be assigned before export or any static callback runs.
     */
    ProjectPresenter scene;

    /**
     * Keeps a single capture in flight. export sets it and returns early while it is true;
     * onScreenshotTaken, onScreenshotError and the failure callbacks inside export clear it.
     */
    boolean loading = false;

    // Wraps the captured pixmap with the pending request; automatic captures also get the first basic configuration.
    static Screenshots.ScreenshotRequest createCapture(ScreenshotController controller, Pixmap pixmap) {
        Screenshots.ScreenshotRequest capture = new Screenshots.ScreenshotRequest(pixmap);
        // This is the request export stored in environmentState, so the capture carries the same
        // type, data and origin.
        capture.options = controller.scene.state.environmentState;
        if (capture.options.type.isAutomatic()) {
            // Needs at least one basic configuration in the current project; with none,
            // iterator().next() throws NoSuchElementException.
            capture.configuration =
                    (Configuration) controller.scene.state.currentState.project.basicConfigurations().iterator().next();
        }
        return capture;
    }

    // Called once the screenshot file is written: automatic captures move the automation on, others notify the listeners.
    static void onScreenshotTaken(ScreenshotController controller, Pair pair) {
        // Becomes true only when the automation has consumed the file, which keeps the export
        // listeners from also receiving it.
        boolean handled = false;
        try {
            File file = (File) pair.first;
            ScreenshotRequest screenshotRequest = (ScreenshotRequest) pair.second;
            // A screenshot that arrives while no export is pending is reported as an error, and
            // its file is neither kept nor exported.
            if (controller.loading) {
                controller.screenshotFile = Optional.of(file);
                ScriptRunner automation = controller.scene.reports;
                ScreenshotType type = screenshotRequest.type;
                // Automatic types advance the automation only while the settings' collision flag
                // is on. Otherwise they fall through to the export listeners, like manual types.
                if (type.isAutomatic() && AppController.getSettings().isCollisionEnabled()) {
                    switch (type) {
                        case AUTOMATIC_CONFIGURATION:
                        case AUTOMATIC_FURNITURE_AS_CONFIGURATION:
                            automation.loadNextConfiguration();
                            break;
                        case AUTOMATIC_FURNITURE:
                            automation.loadNextFurniture();
                            break;
                        case AUTOMATIC_THEME:
                            automation.loadNextTheme();
                            break;
                        case AUTOMATIC_THEME_FOR_FURNITURES:
                            automation.loadNextThemeOnFurniture();
                            break;
                        default:
                            // An automatic type without a case above throws here; the finally
                            // block still resets loading and the dialogs.
                            throw new IllegalArgumentException("Unsupported screenshot type : " + type);
                    }
                    handled = true;
                }
                if (!handled) {
                    // Every registered export listener receives the same file and request, in list
                    // order.
                    for (FileExportListener listener : controller.scene.listeners.fileExportListeners) {
                        listener.export(file, screenshotRequest);
                    }
                }
            } else {
                AppController.getSettings().onReport(
                                ReportBuilder.error(
                                                new IllegalStateException(
                                                        "Received a screenshot, but no screenshots should have been loading."))
                                        .report);
            }
        } finally {
            // This runs even when a listener or the automation throws, so the next export is accepted
            // afterwards and the loading state opened by export is always ended.
            controller.loading = false;
            controller.scene.dialogs.endAllStates();
        }
    }

    // Called when the screenshot could not be taken.
    static void onScreenshotError(ScreenshotController controller, Throwable e) {
        // Unlike the warnings sent from export, this failure is reported as an error with the
        // current project attached. The reset below mirrors the finally block in
        // onScreenshotTaken.
        AppController.getSettings().onReport(
                        ReportBuilder.error(e)
                                .withProject(controller.scene.state.currentState.project)
                                .report);
        controller.loading = false;
        controller.scene.dialogs.endAllStates();
    }

    @Override
    public final void export(
            final ScreenshotType type, final ActionListener.UiAction origin, final Object data) {
        // A second export while one is loading is dropped silently: nothing is reported, and
        // request and environmentState stay unchanged.
        if (loading) {
            return;
        }
        // environmentState must hold the new request before any capture, because createCapture
        // reads the request from there.
        request = new ScreenshotRequest(type, data, origin);
        loading = true;
        scene.state.environmentState = request;
        // Opens the loading state that onScreenshotTaken, onScreenshotError and the failure
        // callbacks below close with endAllStates.
        scene.dialogs.startState(LoadingState.SCREENSHOT, Optional.absent());

        final ScreenshotController self = this;
        // PROJECT requests only ask the engine to show screenshot progress with an empty InfoText;
        // no overlay text is built for them.
        if (type.equals(ScreenshotType.PROJECT)) {
            EngineCommands.showScreenshotProgress(
                    e -> {
                        // Engine failures are reported as warnings that chain the localized
                        // ERROR_SCREENSHOT_CREATION text to the cause. The controller is then
                        // reset so that export is accepted again.
                        AppController.getSettings().onReport(
                                        ReportBuilder.warning(
                                                        new ChainedException(
                                                                Model.instance().text(Strings.ERROR_SCREENSHOT_CREATION),
                                                                e))
                                                .withProject(self.scene.state.currentState.project)
                                                .report);
                        self.loading = false;
                        scene.dialogs.endAllStates();
                    },
                    new InfoText());
        } else {
            // The project is read once, now, so the overlay describes the project that was current
            // at request time even though fillOverlay runs later on an io thread.
            final Project project = scene.state.currentState.project;
            // The overlay stream is registered under the SCREENSHOT_TEXT key. fillOverlay pushes
            // InfoText items into an unbounded buffer, and defaultIfEmpty supplies a blank
            // InfoText when it completes without emitting, so a capture still happens. Each
            // emitted item triggers its own captureScreenshot call.
            scene.subscriptions.replace(
                    "SCREENSHOT_TEXT",
                    io.reactivex.Flowable.<InfoText>create(emitter -> Screenshots.fillOverlay(project, emitter), io.reactivex.BackpressureStrategy.BUFFER)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .defaultIfEmpty(new InfoText())
                            .subscribe(
                                    (io.reactivex.functions.Consumer<InfoText>) infoText ->
                                            EngineCommands.captureScreenshot(
                                                    e -> {
                                                        // Same warning and reset as in the PROJECT branch,
                                                        // here for a failed capture.
                                                        self.loading = false;
                                                        AppController.getSettings().onReport(
                                                                        ReportBuilder.warning(
                                                                                        new ChainedException(
                                                                                                Model.instance()
                                                                                                        .text(
                                                                                                                Strings.ERROR_SCREENSHOT_CREATION),
                                                                                                e))
                                                                                .withProject(
                                                                                        self.scene
                                                                                                .state
                                                                                                .currentState.project)
                                                                                .report);
                                                        scene.dialogs.endAllStates();
                                                    },
                                                    infoText),
                                    e -> {
                                        // Errors raised by fillOverlay itself end up here; no
                                        // capture is attempted and the controller is reset.
                                        self.loading = false;
                                        AppController.getSettings().onReport(
                                                        ReportBuilder.warning(
                                                                        new ChainedException(
                                                                                Model.instance()
                                                                                        .text(
                                                                                                Strings.ERROR_SCREENSHOT_CREATION),
                                                                                e))
                                                                .withProject(self.scene.state.currentState.project)
                                                                .report);
                                        scene.dialogs.endAllStates();
                                    }));
        }
    }

    @Override
    public Optional<File> getCacheFile() {
        // A stored file is returned only while it still exists on disk. If it was deleted after
        // the capture, absent is returned, but screenshotFile still holds the old reference.
        return screenshotFile.isPresent() && screenshotFile.get().exists()
                ? screenshotFile
                : Optional.absent();
    }

    /**
     * Serializable description of one capture: its kind, a payload handed unchanged to the export
     * listeners, and the UI action that asked for it.
     */
    public static final class ScreenshotRequest implements Serializable {
        public ScreenshotType type = ScreenshotType.SCREENSHOT;
        public Object data;
        public ActionListener.UiAction origin = ActionListener.UiAction.ADD_TO_CART;

        /**
         * Field initialisers run first and this constructor then assigns null to data and origin,
         * so a request built here has type SCREENSHOT and a null origin, not ADD_TO_CART.
         */
        public ScreenshotRequest() {
            this(ScreenshotType.SCREENSHOT, null, null);
        }

        public ScreenshotRequest(
                ScreenshotType type, Object data, ActionListener.UiAction origin) {
            this.type = type;
            this.data = data;
            this.origin = origin;
        }
    }
}
