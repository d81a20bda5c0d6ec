/*
 * Holds which toolbox panel is open and drives the UI listeners and the 3D engine to match.
 * setMode is the hub: it closes the old mode's panel through every ToolboxListener, records the
 * new mode, opens the new panel when its preconditions hold, updates the display toggle and may
 * add an empty engine layer. Point-of-information selection, dismiss requests, loading and drawing
 * callbacks all go through setMode. Separately, setDisplayed and setRoomVisible keep two mutually
 * exclusive view flags in step with engine commands and BooleanSettingListeners, and their
 * propagate argument decides whether the engine is told or only followed.
 */
package com.talrerel.osmose.core.chooser.config;

import static com.talrerel.osmose.core.chooser.config.Toolbox.ToolboxMode.NO_TOOLBOX;
import static com.talrerel.osmose.core.chooser.config.Toolbox.ToolboxMode.POII;
import static com.talrerel.osmose.core.chooser.config.Toolbox.ToolboxMode.PROJECT_EDITION;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.configurator.model.ArStateMachine;
import com.talrerel.osmose.core.configurator.model.DisplayToggle;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker.LoadingState;
import com.talrerel.osmose.core.listener.BooleanSettingListener;
import com.talrerel.osmose.core.listener.DrawingListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.app.listener.ToolboxListener;
import com.talrerel.osmose.core.app.listener.ToolboxListener.CommandAction;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;

import java.io.File;

public final class ToolboxController implements Toolbox, DrawingListener, ProjectListener {
    /**
     * Starts as NO_TOOLBOX and is changed only inside setMode.
     */
    ToolboxMode mode = NO_TOOLBOX;
    /**
     * Opening the POII panel calls get() on this, so it must be present before POII mode is set;
     * setPointOfInformation stores it first for that reason.
     */
    Optional<PointOfInformation> pointOfInformation = Optional.absent();
    /**
     * Read by isLocked and passed to the engine by registerErrorHandler; no method here assigns
     * it.
     */
    boolean locked;
    /**
     * displayed and roomVisible are kept exclusive: setting one of them to true first sets the
     * other to false.
     */
    boolean displayed;
    boolean roomVisible;
    /**
     * Almost every method reads listeners, dialogs, state or the display toggle from this
     * presenter, so it must be assigned before use.
     */
    ProjectPresenter scene;
    /**
     * Has no initialiser. It must hold a present value before CONFIGURATION mode is set, because
     * opening that mode calls focus.get(), and the same Optional is handed to openConfiguration.
     */
    Optional<PoiPicker.PoiInfo> focus;
    /**
     * Reaches the engine only through refreshMultiSelection.
     */
    boolean multiSelectionEnabled;

    /**
     * Choosing the active mode again closes it; for example, toggleMode(SETTINGS) twice opens
     * settings and then returns to NO_TOOLBOX.
     */
    public final void toggleMode(ToolboxMode mode) {
        if (this.mode == mode) {
            setMode(NO_TOOLBOX);
        } else {
            setMode(mode);
        }
    }

    @Override
    public void setPointOfInformation(Optional<PointOfInformation> pointOfInformation) {
        // Passed to applyCameraState, which adds an empty layer only when this is false, that is,
        // when the point was cleared and the toolbox ended up closed.
        boolean toolboxAndVr = true;
        this.pointOfInformation = pointOfInformation;
        // The point is stored before setMode because opening POII reads it.
        if (this.pointOfInformation.isPresent()) {
            setMode(POII);
        } else {
            setMode(NO_TOOLBOX);
            if (mode == NO_TOOLBOX) {
                toolboxAndVr = false;
            }
        }
        applyCameraState(toolboxAndVr);
    }

    @Override
    public void begin() {
        // Each begin closes whatever panel is open.
        setMode(NO_TOOLBOX);
    }

    @Override
    public void apply() {}

    @Override
    public void finish() {
        // Only modes flagged closeOnFurnitureChange close here; CATALOG, CATALOG_REPLACE,
        // PROJECT_EDITION and SCREENSHOTATOR_TOOLS stay open.
        if (mode.closeOnFurnitureChange) {
            setMode(NO_TOOLBOX);
        }
    }

    @Override
    public void showProject(Project project) {}

    @Override
    public void setLoading(boolean loading) {
        // When loading starts, the panel is closed. PROJECT_EDITION is reopened only if the
        // pricing service's current project has a positive id, so a project with id 0 leaves the
        // toolbox closed. A false value changes nothing.
        if (loading) {
            ToolboxMode currentMode = mode;
            setMode(NO_TOOLBOX);
            if (currentMode == PROJECT_EDITION
                    && AppController.getPricingService().getState().currentState.project.id() > 0L) {
                setMode(PROJECT_EDITION);
            }
        }
    }

    /**
     * True does nothing here. False adds an empty engine layer, but only when the engine is
     * available.
     */
    private static void applyCameraState(boolean displayed) {
        if (EngineCommands.isAvailable() && !displayed) {
            EngineCommands.addEmptyLayer();
        }
    }

    /**
     * Installs the shared ToolboxErrorHandler together with the current locked flag.
     */
    final void registerErrorHandler() {
        EngineCommands.setErrorHandler(
                ToolboxErrorHandler.getInstance(), locked);
    }

    /**
     * Used by ToolboxErrorHandler.onError; unlike the other reports in this class, it attaches no
     * project.
     */
    static void reportError(Exception error) {
        AppController.getSettings().onReport(ReportBuilder.error(error).report);
    }

    /**
     * With propagate true, engine commands are sent, and an unavailable engine means an early
     * return with no state change. With propagate false, used when following the engine, only
     * local state and listeners are updated, even without an engine.
     */
    public final void setDisplayed(boolean displayed, boolean propagate) {
        if (!EngineCommands.isAvailable() && propagate) {
            return;
        }
        this.displayed = displayed;
        if (displayed) {
            // Switching this view on first switches the room view off. The recursion ends there
            // because the off branch of setRoomVisible does not call back into this method.
            setRoomVisible(false, propagate);
            Optional<Configuration> selectedConfiguration = scene.state.currentState.resolveSingleConfiguration();
            // Listeners are expanded and the engine is told only when exactly one configuration
            // resolves; otherwise the flag is true and nothing else changes.
            if (selectedConfiguration.isPresent()) {
                for (BooleanSettingListener b
                        : scene.listeners.booleanSettingListeners) {
                    b.setExpanded(true);
                }
                if (propagate) {
                    // If the engine rejects the highlight, the flag is rolled back through
                    // setDisplayed(false, propagate) and the error is reported with the project.
                    EngineCommands.highlightConfiguration(
                            e -> {
                                setDisplayed(false, propagate);
                                AppController.getSettings().onReport(
                                                ReportBuilder.error(e)
                                                        .withProject(scene.state.currentState.project)
                                                        .report);
                            },
                            selectedConfiguration.get().instanceId(),
                            true);
                }
            }
            return;
        }
        // Switching off sends highlightConfiguration with id -1L and false; its errors are only
        // reported, without any rollback.
        if (propagate) {
            EngineCommands.highlightConfiguration(
                    e -> AppController.getSettings().onReport(
                                    ReportBuilder.error(e)
                                            .withProject(scene.state.currentState.project)
                                            .report),
                    -1L,
                    false);
        }
        // Listeners are collapsed on every off call, including calls that follow the engine.
        for (BooleanSettingListener b
                : scene.listeners.booleanSettingListeners) {
            b.setExpanded(false);
        }
    }

    /**
     * Mirrors setDisplayed: propagate decides whether showConfiguration is sent, and turning this
     * view on first turns the other one off.
     */
    public final void setRoomVisible(boolean visible, boolean propagate) {
        if (!EngineCommands.isAvailable() && propagate) {
            return;
        }
        this.roomVisible = visible;
        if (visible) {
            setDisplayed(false, propagate);
            Optional<Configuration> selectedConfiguration = scene.state.currentState.resolveSingleConfiguration();
            // A room configuration is not sent as the target; for example, a selected room leads
            // to showConfiguration with -1L and true.
            if (selectedConfiguration.isPresent() && selectedConfiguration.get().isRoom()) {
                selectedConfiguration = Optional.absent();
            }
            // Unlike setDisplayed, listeners are checked even when no single configuration
            // resolves.
            for (BooleanSettingListener b
                    : scene.listeners.booleanSettingListeners) {
                b.setChecked(true);
            }
            if (propagate) {
                EngineCommands.showConfiguration(
                        e -> {
                            // An engine failure rolls back to not visible, with the same propagate
                            // value, and reports the error with the project.
                            setRoomVisible(false, propagate);
                            AppController.getSettings().onReport(
                                            ReportBuilder.error(e)
                                                    .withProject(scene.state.currentState.project)
                                                    .report);
                        },
                        selectedConfiguration.isPresent() ? selectedConfiguration.get().instanceId() : -1L,
                        true);
            }
            return;
        }
        if (propagate) {
            EngineCommands.showConfiguration(
                    e -> AppController.getSettings().onReport(
                                    ReportBuilder.error(e)
                                            .withProject(scene.state.currentState.project)
                                            .report),
                    -1L,
                    false);
        }
        // Listeners are unchecked on every off call, including calls that follow the engine.
        for (BooleanSettingListener b
                : scene.listeners.booleanSettingListeners) {
            b.setChecked(false);
        }
    }

    /** Follows the engine's POIC status; nothing is sent back to the engine. */
    public final void onPoicStatusChanged(final Boolean displayed) {
        setDisplayed(displayed, false);
    }

    /** Follows the engine's POII status; nothing is sent back to the engine. */
    public final void onPoiiStatusChanged(final Boolean visible) {
        setRoomVisible(visible, false);
    }

    /** Hands the multi-selection flag to the engine. */
    public final void refreshMultiSelection() {
        if (EngineCommands.isAvailable()) {
            EngineCommands.setMultiple(ToolboxErrorHandler.getInstance(), multiSelectionEnabled);
        }
    }

    @Override
    public ToolboxMode getMode() {
        return mode;
    }

    @Override
    public boolean isMultiSelectionEnabled() {
        return multiSelectionEnabled;
    }

    @Override
    public Optional<PointOfInformation> getPointOfInformation() {
        return pointOfInformation;
    }

    /**
     * Each listener opens the given file when one is present, or closes its file when it is
     * absent.
     */
    @Override
    public void setFile(Optional<File> pdf) {
        for (ToolboxListener l
                : scene.listeners.toolboxListeners) {
            if (pdf.isPresent()) {
                l.openFile(pdf.get());
            } else {
                l.closeFile();
            }
        }
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean dismissIfOpen() {
        // Dismissal order: an open listener consumes the request with nothing closed here; then a
        // selected point is cleared, which also leaves POII; then any other open mode is closed;
        // false means there was nothing to dismiss.
        for (ToolboxListener l
                : scene.listeners.toolboxListeners) {
            if (l.isOpen()) {
                return true;
            }
        }
        if (pointOfInformation.isPresent()) {
            setPointOfInformation(Optional.absent());
            return true;
        } else if (mode != NO_TOOLBOX) {
            setMode(NO_TOOLBOX);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a HIDDEN toggle becomes DISPLAYED, with its highlight removed; DISPLAYED and
     * FORCE_DISPLAYED stay as they are. Closing any mode except POII and SCREENSHOTATOR_TOOLS
     * calls this.
     */
    private void showHiddenPanel() {
        DisplayToggle displayToggle = scene.displayToggle;
        switch (displayToggle.state) {
            case HIDDEN:
                displayToggle.setHighlighted(false);
                displayToggle.state = DisplayToggle.DisplayState.DISPLAYED;
                break;
            default:
                break;
        }
    }

    /**
     * Runs after a panel actually opens; POII and SCREENSHOTATOR_TOOLS open without it.
     */
    private void refreshPanel() {
        scene.displayToggle.hide();
    }

    @Override
    public void setForceDisplayed(boolean forceDisplayed) {
        // Forcing highlights the toggle only when it was HIDDEN and then always sets
        // FORCE_DISPLAYED. Releasing moves only FORCE_DISPLAYED back to DISPLAYED, so a HIDDEN
        // toggle stays hidden.
        DisplayToggle displayToggle = scene.displayToggle;
        if (forceDisplayed) {
            switch (displayToggle.state) {
                case HIDDEN:
                    displayToggle.setHighlighted(true);
                    break;
                default:
                    break;
            }
            displayToggle.state = DisplayToggle.DisplayState.FORCE_DISPLAYED;
        } else {
            switch (displayToggle.state) {
                case FORCE_DISPLAYED:
                    displayToggle.state = DisplayToggle.DisplayState.DISPLAYED;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void dispatchEvent(LoadingState state) {
        // Ends only the given loading state, while ScreenshotController ends all states.
        scene.dialogs.endState(state);
    }

    @Override
    public void onView360Opened() {
        // Acts only while the pricing service is resumed and its loading state is VIEW_360_OPENED.
        // The pending timeout task is cancelled and then scheduled again with a delay of 0.
        ArStateMachine cameraState = scene.cameraState;
        if (AppController.getPricingService().isResumed()) {
            switch (AppController.getPricingService().getState().loadingState) {
                case VIEW_360_OPENED:
                    cameraState.scheduler.cancel(cameraState.timeoutTask);
                    cameraState.scheduler.schedule(cameraState.timeoutTask, 0L);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setMode(ToolboxMode mode) {
        boolean propagate = false;
        // The only call skipped is NO_TOOLBOX while already in NO_TOOLBOX. Asking for the current
        // non-empty mode closes and reopens it; for example, setMode(SETTINGS) in SETTINGS calls
        // closeSettings and then openSettings.
        if (!mode.equals(this.mode) || !mode.equals(NO_TOOLBOX)) {
            // The switch is on the old mode, so its panel is closed before the new one opens.
            switch (this.mode) {
                case CATALOG:
                    for (ToolboxListener l : scene.listeners.toolboxListeners) {
                        l.closeCatalog();
                    }
                    showHiddenPanel();
                    break;
                case CATALOG_REPLACE:
                    for (ToolboxListener l
                            : scene.listeners.toolboxListeners) {
                        l.closeCatalogReplace();
                    }
                    showHiddenPanel();
                    break;
                case CONFIGURATION:
                    for (ToolboxListener l
                            : scene.listeners.toolboxListeners) {
                        l.closeConfiguration();
                    }
                    showHiddenPanel();
                    break;
                case RECAP_ONLY:
                    for (ToolboxListener l
                            : scene.listeners.toolboxListeners) {
                        CommandAction commandAction = CommandAction.NONE;
                        l.closeRecap();
                    }
                    showHiddenPanel();
                    break;
                case RECAP_CART:
                    for (ToolboxListener l
                            : scene.listeners.toolboxListeners) {
                        CommandAction commandAction = CommandAction.CART;
                        l.closeRecap();
                    }
                    showHiddenPanel();
                    break;
                case RECAP_DIRECT_SEND:
                    for (ToolboxListener l
                            : scene.listeners.toolboxListeners) {
                        CommandAction commandAction = CommandAction.DIRECT_SEND;
                        l.closeRecap();
                    }
                    showHiddenPanel();
                    break;
                case POII:
                    for (ToolboxListener l
                            : scene.listeners.toolboxListeners) {
                        l.closePoii();
                    }
                    break;
                case PROJECT_EDITION:
                    for (ToolboxListener l
                            : scene.listeners.toolboxListeners) {
                        l.closeProjectEdition();
                    }
                    showHiddenPanel();
                    break;
                case SETTINGS:
                    for (ToolboxListener l : scene.listeners.toolboxListeners) {
                        l.closeSettings();
                    }
                    showHiddenPanel();
                    break;
                case SCREENSHOTATOR_TOOLS:
                    for (ToolboxListener l
                            : scene.listeners.toolboxListeners) {
                        l.closeScreenshotatorTools();
                    }
                    break;
                case THEMES:
                    for (ToolboxListener l
                            : scene.listeners.toolboxListeners) {
                        l.closeThemes();
                    }
                    showHiddenPanel();
                    break;
                default:
                    break;
            }
            // The mode is recorded even when the step below opens no panel, as happens for
            // CATALOG_REPLACE, CONFIGURATION and THEMES when their checks fail.
            this.mode = mode;
            if (this.mode != NO_TOOLBOX) {
                switch (this.mode) {
                    case CATALOG:
                        // A configuration is passed only when the last configuration's furniture
                        // has a collection, while the category is its furniture's parent whenever
                        // a last configuration exists. For example, a last configuration without a
                        // collection gives (absent, its parent).
                        Optional<Configuration> configuration = Optional.absent();
                        Optional<Category> category = Optional.absent();
                        Optional<Configuration> currentConfiguration =
                                scene.state.currentState.project.lastConfiguration();
                        if (currentConfiguration.isPresent()) {
                            configuration =
                                    currentConfiguration
                                            .get()
                                            .furniture()
                                            .collection()
                                            .isPresent()
                                            ? currentConfiguration
                                            : configuration;
                            category = currentConfiguration.get().furniture().parent();
                        }
                        for (ToolboxListener l : scene.listeners.toolboxListeners) {
                            l.openCatalog(configuration, category);
                        }
                        refreshPanel();
                        break;
                    case CATALOG_REPLACE:
                        // Opens only for a single resolvable configuration that can be displayed
                        // and whose furniture has a collection.
                        Optional<Configuration> current =
                                AppController.getPricingService()
                                        .getState()
                                        .currentState.resolveSingleConfiguration();
                        if (current.isPresent() && current.get().canBeDisplayed()) {
                            if (current.get().furniture().collection().isPresent()) {
                                for (ToolboxListener l
                                        : scene.listeners.toolboxListeners) {
                                    l.openCatalogReplace(current.get());
                                }
                                refreshPanel();
                            }
                        }
                        break;
                    case CONFIGURATION:
                        // focus.get() fails when focus is absent, and a null focus fails before
                        // that.
                        Optional<Configuration> forEdition =
                                AppController.getPricingService()
                                        .getState()
                                        .currentState.getConfiguration(
                                        focus.get().itemId);
                        // This uses the configuration of the focused point's item. If that
                        // configuration is missing or cannot be displayed, the mode changes
                        // without opening a panel.
                        if (forEdition.isPresent() && forEdition.get().canBeDisplayed()) {
                            for (ToolboxListener l
                                    : scene.listeners.toolboxListeners) {
                                l.openConfiguration(forEdition.get(), focus);
                            }
                            refreshPanel();
                        }
                        break;
                    case RECAP_ONLY:
                        // The three recap modes share openRecap and differ only in the
                        // CommandAction passed: NONE, CART or DIRECT_SEND.
                        for (ToolboxListener l
                                : scene.listeners.toolboxListeners) {
                            l.openRecap(CommandAction.NONE);
                        }
                        refreshPanel();
                        break;
                    case RECAP_CART:
                        for (ToolboxListener l
                                : scene.listeners.toolboxListeners) {
                            l.openRecap(CommandAction.CART);
                        }
                        refreshPanel();
                        break;
                    case RECAP_DIRECT_SEND:
                        for (ToolboxListener l
                                : scene.listeners.toolboxListeners) {
                            l.openRecap(CommandAction.DIRECT_SEND);
                        }
                        refreshPanel();
                        break;
                    case POII:
                        // setPointOfInformation guarantees a present point; a direct setMode(POII)
                        // with an absent point fails at get().
                        for (ToolboxListener l
                                : scene.listeners.toolboxListeners) {
                            l.openPoii(pointOfInformation.get());
                        }
                        break;
                    case PROJECT_EDITION:
                        for (ToolboxListener l
                                : scene.listeners.toolboxListeners) {
                            l.openProjectEdition();
                        }
                        refreshPanel();
                        break;
                    case SETTINGS:
                        for (ToolboxListener l : scene.listeners.toolboxListeners) {
                            l.openSettings();
                        }
                        refreshPanel();
                        break;
                    case SCREENSHOTATOR_TOOLS:
                        for (ToolboxListener l
                                : scene.listeners.toolboxListeners) {
                            l.openScreenshotatorTools();
                        }
                        break;
                    case THEMES:
                        // Opens only when ProjectState reports at least one current configuration.
                        if (!ProjectState.currentConfigurations().isEmpty()) {
                            for (ToolboxListener l
                                    : scene.listeners.toolboxListeners) {
                                l.openThemes();
                            }
                            refreshPanel();
                        }
                        break;
                    default:
                        break;
                }
            }
            // propagate is still false here, so this block runs on every applied change.
            // applyCameraState gets true for any open mode and false for NO_TOOLBOX, so an empty
            // layer is added only when the toolbox closes.
            if (!propagate) {
                if (this.mode != NO_TOOLBOX) {
                    propagate = true;
                }
                applyCameraState(propagate);
            }
        }
    }
}
