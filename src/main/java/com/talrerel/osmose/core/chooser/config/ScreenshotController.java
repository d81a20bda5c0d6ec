package com.talrerel.osmose.core.chooser.config;

import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker.LoadingState;
import com.talrerel.osmose.core.app.chooser.config.model.ScreenshotAutomation;
import com.talrerel.osmose.core.exception.ChainedException;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.app.listener.ScreenshotListener;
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

/**
 * Handles one screenshot export at a time. The loading flag rejects new exports while a capture is
 * pending, and the scene's external state carries the pending request to the capture step.
 */
public final class ScreenshotController implements CaptureFileStore {
    private ScreenshotRequest request;
    /**
     * This is the last written screenshot file. getCacheFile hands it back only while that file
     * still exists on disk.
     */
    Optional<File> screenshotFile = Optional.e();
    ProjectPresenter scene;

    /**
     * export sets this, and it is cleared when a result or a text or capture failure is handled.
     * While it is true, export returns without doing anything.
     */
    boolean loading = false;

    // Wraps the captured pixmap with the pending request; automatic captures also get the first basic configuration.
    static Screenshots.Capture createCapture(ScreenshotController controller, Pixmap pixmap) {
        Screenshots.Capture capture = new Screenshots.Capture(pixmap);
        // export stores the pending request in the external state before the engine captures, so
        // the request read here is the one that started this capture.
        capture.request = controller.scene.state.externalState;
        // Automatic captures are tied to the first basic configuration of the project. The project
        // must have at least one, or next() throws NoSuchElementException.
        if (capture.request.type.isAutomatic()) {
            capture.configuration =
                    (Configuration) controller.scene.state.projectState.project.basicConfigurations().iterator().next();
        }
        return capture;
    }

    // Called once the screenshot file is written: automatic captures move the automation on, others notify the listeners.
    static void onScreenshotTaken(ScreenshotController controller, Pair pair) {
        // This stays false unless the automation consumed the capture. Listeners are notified only
        // when it is false.
        boolean handled = false;
        try {
            File file = (File) pair.first;
            ScreenshotRequest screenshotRequest = (ScreenshotRequest) pair.second;
            // A capture that arrives with no export pending is reported as an error and is not
            // delivered to anyone.
            if (controller.loading) {
                controller.screenshotFile = Optional.b(file);
                ScreenshotAutomation automation = controller.scene.automation;
                ScreenshotType type = screenshotRequest.type;
                // Automatic types advance the automation only while automation is enabled.
                // Otherwise they fall through to the listeners like a manual capture.
                if (type.isAutomatic() && AppController.getInstance().isAutomationEnabled()) {
                    switch (type) {
                        case AUTOMATIC_CONFIGURATION:
                        case AUTOMATIC_FURNITURE_AS_CONFIGURATION:
                            automation.nextConfiguration();
                            break;
                        case AUTOMATIC_FURNITURE:
                            automation.nextFurniture();
                            break;
                        case AUTOMATIC_THEME:
                            automation.nextTheme();
                            break;
                        case AUTOMATIC_THEME_FOR_FURNITURES:
                            automation.nextThemeForFurnitures();
                            break;
                        // Any automatic type without a case above ends here and throws. The
                        // finally block still closes the dialogs.
                        default:
                            throw new IllegalArgumentException("Unsupported screenshot type : " + type);
                    }
                    handled = true;
                }
                if (!handled) {
                    for (ScreenshotListener listener : controller.scene.listeners.screenshotListeners) {
                        listener.onScreenshot(file, screenshotRequest);
                    }
                }
            } else {
                AppController.getInstance()
                        .sendReport(
                                ReportBuilder.error(
                                                new IllegalStateException(
                                                        "Received a screenshot, but no screenshots should have been loading."))
                                        .report);
            }
            // This is reached on every path that does not throw, so the next export is accepted
            // afterwards.
            controller.loading = false;
        } finally {
            // This runs even when a listener or the automation throws, so the loading state opened
            // by export is always ended.
            controller.scene.dialogs.endAllStates();
        }
    }

    // Called when the screenshot could not be taken.
    static void onScreenshotError(ScreenshotController controller, Throwable e) {
        AppController.getInstance()
                .sendReport(
                        ReportBuilder.error(e)
                                .withProject(controller.scene.state.projectState)
                                .report);
        // This ends the SCREENSHOT loading state that export started.
        controller.scene.dialogs.endAllStates();
    }

    /**
     * Starts a capture unless one is already pending. PROJECT screenshots go through the progress
     * screen with an empty InfoText. Every other type first builds the overlay text for the
     * project and then captures with it.
     */
    @Override
    public final void export(
            final ScreenshotType type, final ActionListener.UiAction origin, final Object data) {
        // A second call while a capture is pending is dropped, not queued.
        if (loading) {
            return;
        }
        request = new ScreenshotRequest(type, data, origin);
        loading = true;
        // This must be set before any engine call, because createCapture reads the request back
        // from here.
        scene.state.externalState = request;
        scene.dialogs.startState(LoadingState.SCREENSHOT, Optional.e());

        final ScreenshotController self = this;
        if (type.equals(ScreenshotType.PROJECT)) {
            EngineCommands.showScreenshotProgress(
                    e -> {
                        AppController.getInstance()
                                .sendReport(
                                        ReportBuilder.warning(
                                                        new ChainedException(
                                                                Model.instance().text(Strings.ERROR_SCREENSHOT_CREATION),
                                                                e))
                                                .withProject(self.scene.state.projectState)
                                                .report);
                        scene.dialogs.endAllStates();
                    },
                    new InfoText());
        } else {
            final Project project = scene.state.projectState.project;
            // Uses the fixed key SCREENSHOT_TEXT for every export's text subscription.
            scene.subscriptions.replace(
                    "SCREENSHOT_TEXT",
                    io.b.f_2.a(emitter -> Screenshots.getTextForScreenshot(project, emitter), io.b.a_2.BUFFER)
                            .b(io.b.j.a_2.a())
                            .b(new InfoText())
                            .a(
                                    (io.b.d.f_2<InfoText>) infoText ->
                                            EngineCommands.captureScreenshot(
                                                    e -> {
                                                        // Both failure paths clear loading first so a later
                                                        // export is not blocked. Then they report a warning
                                                        // with the project attached and end the dialog
                                                        // states.
                                                        self.loading = false;
                                                        AppController.getInstance()
                                                                .sendReport(
                                                                        ReportBuilder.warning(
                                                                                        new ChainedException(
                                                                                                Model.instance()
                                                                                                        .text(
                                                                                                                Strings.ERROR_SCREENSHOT_CREATION),
                                                                                                e))
                                                                                .withProject(
                                                                                        self.scene
                                                                                                .state
                                                                                                .projectState)
                                                                                .report);
                                                        scene.dialogs.endAllStates();
                                                    },
                                                    infoText),
                                    e -> {
                                        self.loading = false;
                                        AppController.getInstance()
                                                .sendReport(
                                                        ReportBuilder.warning(
                                                                        new ChainedException(
                                                                                Model.instance()
                                                                                        .text(
                                                                                                Strings.ERROR_SCREENSHOT_CREATION),
                                                                                e))
                                                                .withProject(self.scene.state.projectState)
                                                                .report);
                                        scene.dialogs.endAllStates();
                                    }));
        }
    }

    /**
     * A file deleted since it was captured is not returned.
     */
    @Override
    public Optional<File> getCacheFile() {
        return screenshotFile.b() && screenshotFile.c().exists()
                ? screenshotFile
                : Optional.e();
    }

    /**
     * Describes one export: the screenshot type, an opaque payload, and the UI action that
     * triggered it.
     */
    public static final class ScreenshotRequest implements Serializable {
        public ScreenshotType type = ScreenshotType.SCREENSHOT;
        public Object data;
        /**
         * The field initializers are always overwritten by the constructors. The no-argument
         * constructor leaves data and origin null.
         */
        public ActionListener.UiAction origin = ActionListener.UiAction.ADD_TO_CART;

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
