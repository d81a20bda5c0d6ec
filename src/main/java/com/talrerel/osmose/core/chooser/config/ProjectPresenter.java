/*
 * Presents a 3D project scene. It owns a set of sub-controllers: capture handlers, dialog tracker,
 * configurator loader, selection, screenshot, script runner, toolbox and camera state machine.
 * restoreState points each of them back at this presenter and initialize unhooks them all again.
 * Lifecycle calls save and restore GUI values through an Enum-keyed map, while resume and pause
 * create and tear down the timer, the script listener and the display toggle's access to the
 * listener registry. setEnabled rebuilds the engine subscriptions for the current Mode3d, turning
 * engine events into project changes, saved captures and reports. onAction dispatches UI actions,
 * and the load and add methods build a new ProjectState that goes to the loader.
 */
package com.talrerel.osmose.core.chooser.config;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.LongArray;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.SceneController;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.capture.correction.CaptureManager;
import com.talrerel.osmose.core.capture.correction.DefaultCaptureManager;
import com.talrerel.osmose.core.chooser.ScenePresenter;
import com.talrerel.osmose.core.configurator.model.ArStateMachine;
import com.talrerel.osmose.core.configurator.model.ConfiguratorModel;
import com.talrerel.osmose.core.configurator.model.DelayedTaskRunnable;
import com.talrerel.osmose.core.configurator.model.DisplayToggle;
import com.talrerel.osmose.core.configurator.model.HasDressingPredicate;
import com.talrerel.osmose.core.configurator.model.HtmlReportFunction;
import com.talrerel.osmose.core.configurator.model.ListenerRegistry;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker;
import com.talrerel.osmose.core.configurator.model.ModelLoadTask;
import com.talrerel.osmose.core.configurator.model.SaveErrorHandler;
import com.talrerel.osmose.core.configurator.model.ScriptRunner;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.exception2.InvalidModelException;
import com.talrerel.osmose.core.loaders.FurnitureCallable;
import com.talrerel.osmose.core.loaders.ShadeLoader;
import com.talrerel.osmose.core.loaders.AccessoryLoader;
import com.talrerel.osmose.core.capture.async.LinesSaveTask;
import com.talrerel.osmose.core.capture.async.MaskSaveTask;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.database.tables.PointsOfInformationTable;
import com.talrerel.osmose.core.exception.WrappedException;
import com.talrerel.osmose.core.listener.AccessoryListener;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.BooleanSettingListener;
import com.talrerel.osmose.core.listener.DrawingListener;
import com.talrerel.osmose.core.listener.Executable;
import com.talrerel.osmose.core.listener.FileExportListener;
import com.talrerel.osmose.core.listener.ModeListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.listener.RefreshListener;
import com.talrerel.osmose.core.listener.ToggleListener;
import com.talrerel.osmose.core.app.listener.CaptureListener;
import com.talrerel.osmose.core.app.listener.ToolboxListener;
import com.talrerel.osmose.core.app.listener.WhitePageCameraListener;
import com.talrerel.osmose.core.loader.ModelConverter;
import com.talrerel.osmose.core.loader.ObservableBridge;
import com.talrerel.osmose.core.loader.RenderStateFunction;
import com.talrerel.osmose.core.loader.ResultFunction;
import com.talrerel.osmose.core.loader.Screenshots;
import com.talrerel.osmose.core.loader.TaskScheduler;
import com.talrerel.osmose.core.scene.changes.PartAddition;
import com.talrerel.osmose.core.scene.changes.PartRemoval;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.common.geometry.LinesData;
import com.talrerel.osmose.core.common.geometry.MaskData;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener;
import com.talrerel.osmose.visualization.gdxengine.scene.line.LineEvent;
import com.talrerel.osmose.visualization.gdxengine.scene.filled.FilledShapeEvent;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;
import com.talrerel.osmose.visualization.gdxengine.shader.FilterShader;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;

import io.reactivex.Single;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Every sub-controller is a public final field, so collaborators reach them directly rather than
 * through getters; the getters required by the interfaces simply return these same instances.
 */
public final class ProjectPresenter extends ScenePresenter
  implements EditorPresenter, SessionSettings {

  public final DisplayToggle displayToggle = new DisplayToggle();
  /**
   * Its context is set to this presenter in restoreState and nulled in initialize; setEnabled and
   * the PROJECT_CREATE action both read context, so they depend on restoreState having run first.
   */
  public final DefaultCaptureManager captureHandlers = new DefaultCaptureManager();
  public final ListenerRegistry listeners = new ListenerRegistry();
  /**
   * Tracks loading dialogs; its ready flag is true only between resume and pause, and
   * closeOnRestart plus the active state set come back from saved state in restoreOptionalState.
   */
  public final LoadingStateTracker dialogs = new LoadingStateTracker();
  /**
   * The configurator loader receives every new ProjectState built by loadState, loadProject,
   * addConfigurations and removeConfigurations; initialize cancels it and returns it to
   * NOT_LOADED.
   */
  public final ConfiguratorModel loader = new ConfiguratorModel();
  public final ConfigurationChooserPresenter selectionHandler =
    new ConfigurationChooserPresenter();
  public final ScreenshotController screenshot = new ScreenshotController();
  public final ScriptRunner reports = new ScriptRunner();
  public final ToolboxController toolbox = new ToolboxController();
  /**
   * The scheduler inside this state machine holds a Timer that exists only from resume to pause;
   * pause cancels and nulls it, resume creates a new one.
   */
  public final ArStateMachine cameraState = new ArStateMachine();
  /**
   * Copy of the last map passed to restoreState or restoreExternalState; storeExternalState clears
   * it before copying, so keys from an earlier map never linger. getStateMap hands out this same
   * instance.
   */
  public final HashMap<Enum, Serializable> externalState = Maps.newHashMap();
  /**
   * Holds an external state that arrived while the scene was not resumed; resume replays it
   * through restoreExternalState, which sets this back to absent once resumed.
   */
  public Optional<Map<Enum, Serializable>> pendingState = Optional.absent();
  /**
   * Declared before state because fields are initialized in declaration order and the
   * SceneController below receives this listener in its constructor; reordering the two would pass
   * null.
   */
  private final SceneController.SceneListener stateListener =
    new ProjectSceneListener(this);
  public final SceneController state = new SceneController(stateListener);

  /**
   * Keys of the subscriptions held by this scene.
   */
  private enum Subscription {
    /**
     * Each key names one subscription slot: setEnabled stores disposables under these keys with
     * subscriptions.replace and clears the mode-specific ones with disposeFor, while
     * restoreExternalState uses LOADING_FROM_EXTERNAL_STATE.
     */
    CLICK,
    EDITOR_MASK,
    EDITOR_STATE,
    EXCEPTIONS,
    LINE_EDITOR_RESULTS,
    LOADING_FINISHED_FOR_3D,
    LOADING_FROM_EXTERNAL_STATE,
    MODELS,
    POIC,
    POIC_STATUS,
    POII,
    POII_STATUS,
    USER_CAPTURE,
    SCREENSHOT,
    SELECTION,
    TRANSFORMATIONS,
    VERTICALITY,
    WHITE_PAGE_CLICK,
    WHITE_PAGE_PATH,
  }

  /**
   * Registers the listener in every list matching one of its types.
   */
  @Override
  public void addListener(final Object listener) {
    // Each instanceof check is independent, with no else, so a listener implementing several
    // interfaces is added to every matching list, and an object implementing none of them is
    // dropped without any error.
    final ListenerRegistry listeners = this.listeners;
    if (listener instanceof BooleanSettingListener) {
      listeners.booleanSettingListeners.add((BooleanSettingListener) listener);
    }
    if (listener instanceof FileExportListener) {
      listeners.fileExportListeners.add((FileExportListener) listener);
    }
    if (listener instanceof ToggleListener) {
      listeners.toggleListeners.add((ToggleListener) listener);
    }
    if (listener instanceof DrawingListener) {
      listeners.drawingListeners.add((DrawingListener) listener);
    }
    if (listener instanceof ActionListener) {
      listeners.actionListeners.add((ActionListener) listener);
    }
    if (listener instanceof AccessoryListener) {
      listeners.accessoryListeners.add((AccessoryListener) listener);
    }
    if (listener instanceof ModeListener) {
      listeners.modeListeners.add((ModeListener) listener);
    }
    if (listener instanceof ProjectListener) {
      listeners.projectListeners.add((ProjectListener) listener);
    }
    if (listener instanceof RefreshListener) {
      listeners.refreshListeners.add((RefreshListener) listener);
    }
    if (listener instanceof WhitePageCameraListener) {
      listeners.whitePageCameraListeners.add((WhitePageCameraListener) listener);
    }
    if (listener instanceof Executable) {
      listeners.executables.add((Executable) listener);
    }
    if (listener instanceof ToolboxListener) {
      listeners.toolboxListeners.add((ToolboxListener) listener);
    }
    if (listener instanceof CaptureListener) {
      listeners.captureListeners.add((CaptureListener) listener);
    }
  }

  /**
   * A null listener is ignored. Otherwise removeFromAll receives the listener wrapped in
   * Optional.of, whereas initialize calls the same method with Optional.absent().
   */
  @Override
  public void removeListener(final Object listener) {
    if (listener != null) {
      listeners.removeFromAll(Optional.of(listener));
    }
  }

  /**
   * @return This scene's visibility state.
   */
  @Override
  public EditorPresenter.VisibilityState getVisibility() {
    // Only the REQUIRED and REQUIRED_WITH_PHOTOS price configurations show this entry. The refresh
    // status is queried for PhotoRequirement.ALL, with the second argument true only outside debug
    // mode; a usable status yields DISABLED, an unusable one ENABLED. Every other price
    // configuration yields HIDDEN.
    final PhotoRequirement config =
      AppController.getSettings().getPriceConfig();
    switch (config) {
      case REQUIRED:
      case REQUIRED_WITH_PHOTOS:
        return StorageProvider.instance.cacheDatabase.getRefreshStatus(
              PhotoRequirement.ALL,
              !AppController.getSettings().isDebugMode()
            )
            .isUsable()
          ? EditorPresenter.VisibilityState.DISABLED
          : EditorPresenter.VisibilityState.ENABLED;
      default:
        return EditorPresenter.VisibilityState.HIDDEN;
    }
  }

  /**
   * @return This ProjectPresenter instance.
   */
  @Override
  public SessionSettings getSettings() {
    // This class implements SessionSettings itself, so the settings view and the presenter share
    // the same fields.
    return this;
  }

  /**
   * @return The capture handlers of this project.
   */
  @Override
  public CaptureManager getCaptureRepository() {
    return captureHandlers;
  }

  /**
   * @return The presenter handling the configuration choice.
   */
  @Override
  public ConfigurationRepository getConfigurationRepository() {
    return selectionHandler;
  }

  /**
   * @return The ScreenshotController for this project.
   */
  @Override
  public CaptureFileStore getCaptureFileStore() {
    return screenshot;
  }

  @Override
  public Toolbox getToolbox() {
    return toolbox;
  }

  /**
   * Restore scene state from a given map.
   *
   * @param inputState A map of final saved values describing the scene's state.
   */
  @Override
  public void restoreState(final Map<Enum, Serializable> inputState) {
    super.restoreState(inputState);

    // Keep a copy of the external state.
    storeExternalState(inputState);

    // Each capture handler is pointed at this presenter here. setEnabled later dereferences
    // captureHandlers.context.state.mode, so restoreState must run before any setEnabled call.
    final DefaultCaptureManager captureHandlers = this.captureHandlers;
    {
      captureHandlers.context = this;
      captureHandlers.eraserFix.setContext(this);
      captureHandlers.exposureFix.setContext(this);
      captureHandlers.lineEditor.setContext(this);
      captureHandlers.whitePage.setContext(this);
    }

    // Set up sub-controllers.
    dialogs.presenter = this;
    // These back-references are set to null again in initialize; between restoreState and
    // initialize the loader, selection, screenshot and script controllers rely on them to reach
    // the scene.
    loader.presenter = this;
    selectionHandler.dataSource = this;
    screenshot.scene = this;
    reports.controller = this;

    final ToolboxController toolbox = this.toolbox;
    // toolbox.scene is assigned before addListener is called through it, since the call goes
    // through that very field; addListener then files the toolbox under each listener interface it
    // implements, and initialize removes it the same way.
    toolbox.scene = this;
    toolbox.scene.addListener(toolbox);

    // Set up database information.
    if (
      StorageProvider.instance.cacheDatabase.getRefreshStatus(AppController.getSettings().getPriceConfig(), true)
        .isUsable()
    ) {
      // The project file is set only when the cache refresh status for the current price
      // configuration is usable; an InvalidModelException is reported through the settings and
      // leaves projectFile unchanged.
      try {
        state.projectFile = DataLayerFactory.documents().markerSetFile();
      } catch (final InvalidModelException e) {
        AppController
          .getSettings()
          .onReport(ReportBuilder.error(e).report);
      }
    }

    // Set the initial mode.
    if (inputState.containsKey(StateKey.OPENING_MODE)) state.setMode(
      (Mode3d) inputState.get(StateKey.OPENING_MODE)
    ); else state.setMode(Mode3d.VIEWER);
  }

  /**
   * Clearing before putAll makes externalState mirror exactly the given map; later additions or
   * removals on the caller's map do not reach it, although the value objects themselves are
   * shared.
   */
  private void storeExternalState(
    final Map<Enum, Serializable> inputState
  ) {
    externalState.clear();
    externalState.putAll(inputState);
  }

  @Override
  public void restoreOptionalState(
    final Optional<Map<Enum, Serializable>> inputState
  ) {
    super.restoreOptionalState(inputState);
    final LoadingStateTracker dialogs = this.dialogs;
    // closeOnRestart defaults to false and changes only when the saved map passes the isPresent() check.
    dialogs.closeOnRestart = false;
    if (inputState.isPresent()) {
      dialogs.closeOnRestart =
        (Boolean) inputState.get().get(StateKey.DIALOG_CLOSE_ON_RESTART);
      // The dialog state set is replaced, not merged: it is emptied and refilled from
      // DIALOG_OPENED, which saveState writes as a separate HashSet.
      dialogs.activeStates.clear();
      dialogs.activeStates.addAll(
        (Set) inputState.get().get(StateKey.DIALOG_OPENED)
      );
    }

    final DefaultCaptureManager captureHandlers = this.captureHandlers;
    {
      // The eraser and exposure handlers receive the optional map even when it does not pass isPresent(),
      // and handle that case themselves.
      captureHandlers.eraserFix.restoreState(inputState);
      captureHandlers.exposureFix.restoreState(inputState);
    }

    final ScreenshotController screenshot = this.screenshot;
    // A map without SCREENSHOT_FILE gives an absent file, matching saveState, which writes that
    // key only when a file is present. loading is reset to false whether or not a map was given.
    if (inputState.isPresent()) {
      screenshot.screenshotFile = Optional.fromNullable(
        (File) inputState.get().get(StateKey.SCREENSHOT_FILE)
      );
    }
    screenshot.loading = false;

    final ToolboxController toolbox = this.toolbox;
    if (inputState.isPresent()) {
      toolbox.multiSelectionEnabled =
        (Boolean) inputState.get().get(StateKey.UI_MULTISELECTION_ENABLED);
      toolbox.displayed =
        (Boolean) inputState.get().get(StateKey.UI_POIC_ENABLED);
      toolbox.roomVisible =
        (Boolean) inputState.get().get(StateKey.UI_POII_ENABLED);
      final Toolbox.ToolboxMode mode =
        (Toolbox.ToolboxMode) inputState.get().get(StateKey.UI_TOOLBOX);
      // A missing or null UI_TOOLBOX entry keeps the current toolbox mode instead of clearing it.
      if (mode != null) {
        toolbox.mode = mode;
      }
      // saveState writes UI_POI only when a point is set, so a map without it restores an absent
      // point of information.
      toolbox.pointOfInformation = Optional.fromNullable(
        (PointOfInformation) inputState.get().get(StateKey.UI_POI)
      );
    }
  }

  @Override
  public void resume() {
    // applyRenderingOptions runs right after the base resume and does nothing when the engine is
    // not available.
    super.resume();
    this.applyRenderingOptions();

    // Dialogs.
    final LoadingStateTracker dialogs = this.dialogs;
    // A closeOnRestart flag restored from saved state is consumed once: it is cleared before
    // endAllStates so the next resume does not end the dialogs again.
    dialogs.ready = true;
    if (dialogs.closeOnRestart) {
      dialogs.closeOnRestart = false;
      dialogs.endAllStates();
    }

    // Load initial data.
    if (
      !loader.loadState.equals(ConfiguratorModel.ModelLoadState.LOADED)
    ) loader.setMode3d(state.mode);

    // Add a blank state if none exists.
    if (!state.isEnvironmentNotEmpty()) state.clearEnvironment();

    // Apply the hidden state again if the user hid the UI.
    displayToggle.listeners = this.listeners;
    // The listener registry is handed back to the display toggle before hideParts, which only runs
    // if the toggle was left HIDDEN; pause sets the registry to null again.
    if (
      displayToggle.state.equals(DisplayToggle.DisplayState.HIDDEN)
    ) displayToggle.hideParts();

    // The script runner is registered as a listener on every resume and removed on every pause. A
    // fresh Timer is needed each time because pause cancels the previous one, and a cancelled
    // java.util.Timer accepts no new tasks.
    final ScriptRunner reports = this.reports;
    reports.controller.addListener(reports);
    cameraState.scheduler.timer = new Timer();

    // Resume from external loading state.
    if (pendingState.isPresent()) restoreExternalState(pendingState.get());
  }

  @Override
  public void start() {
    super.start();
    // Tracks the project for the current mode and resumes the white page handler; stop mirrors
    // this by tracking through the Optional variant and suspending the handler.
    AnalyticsTracker.trackProject(state.mode, state.currentState.project);
    captureHandlers.whitePage.resume();
  }

  @Override
  public void stop() {
    super.stop();
    AnalyticsTracker.trackOptionalProject(
      state.mode,
      Optional.of(state.currentState.project)
    );
    captureHandlers.whitePage.suspend();
  }

  /**
   * Terminate every data still in use and shutdown any ongoing task.
   */
  @Override
  public void pause() {
    // ready goes false here and back to true in resume, so it reflects whether the scene is
    // running.
    super.pause();
    dialogs.ready = false;
    // displayToggle does not hold the listener registry while paused. resume() gives it back.
    displayToggle.listeners = null;

    final ScriptRunner reports = this.reports;
    // Disposing the script subscriptions and clearing currentScript lets a new script start after
    // the next resume.
    reports.disposables.disposeAll();
    reports.currentScript = Optional.absent();
    reports.controller.removeListener(reports);

    // Every scheduled task is cancelled before the timer itself, purge then drops the cancelled
    // tasks, and the field is nulled; anything scheduling on cameraState.scheduler.timer must wait
    // for the next resume.
    final TaskScheduler scheduler = cameraState.scheduler;
    for (final TimerTask task : scheduler.tasks.values()) {
      task.cancel();
    }
    scheduler.timer.cancel();
    scheduler.timer.purge();
    scheduler.timer = null;
  }

  /**
   * Fill a state map with relevant data to be retrieved later.
   *
   * @param outputState A map which will be filled with relevant state values.
   */
  @Override
  public void saveState(final Map<Enum, Serializable> outputState) {
    // Only GUI values are written here, plus whatever the eraser and exposure handlers add for
    // themselves. restoreOptionalState reads back the same keys, so a key added here needs a
    // matching read there.
    super.saveState(outputState);

    // Save GUI state.
    final LoadingStateTracker dialogs = this.dialogs;
    outputState.put(StateKey.DIALOG_CLOSE_ON_RESTART, dialogs.closeOnRestart);
    // A copy of the opened-states collection is stored in the map, not the collection itself.
    outputState.put(StateKey.DIALOG_OPENED, Sets.newHashSet(dialogs.activeStates));

    final DefaultCaptureManager captureHandlers = this.captureHandlers;
    {
      captureHandlers.eraserFix.saveState(outputState);
      captureHandlers.exposureFix.saveState(outputState);
    }

    final ScreenshotController screenshot = this.screenshot;
    // The key is omitted instead of written with null when no screenshot file exists;
    // restoreOptionalState turns the missing key back into an absent Optional.
    if (screenshot.screenshotFile.isPresent()) {
      outputState.put(StateKey.SCREENSHOT_FILE, screenshot.screenshotFile.get());
    }

    final ToolboxController toolbox = this.toolbox;
    // The four toolbox values are always written, so restoreOptionalState finds them in any map
    // saved here; only UI_POI is conditional.
    outputState.put(
      StateKey.UI_MULTISELECTION_ENABLED,
      toolbox.multiSelectionEnabled
    );
    outputState.put(StateKey.UI_TOOLBOX, toolbox.mode);
    outputState.put(StateKey.UI_POIC_ENABLED, toolbox.displayed);
    outputState.put(StateKey.UI_POII_ENABLED, toolbox.roomVisible);
    if (toolbox.pointOfInformation.isPresent()) {
      outputState.put(StateKey.UI_POI, toolbox.pointOfInformation.get());
    }
  }

  /**
   * Free resource locks and bring this ProjectPresenter into a blank state
   * so it can be reused.
   */
  @Override
  public void initialize() {
    // Returns the presenter to the values it has before restoreState: display shown, all
    // back-references to this presenter cleared, and scene state emptied. super.initialize runs
    // last, after every sub-controller is released.
    displayToggle.state = DisplayToggle.DisplayState.DISPLAYED;

    final DefaultCaptureManager captureHandlers = this.captureHandlers;
    {
      // context is null from here until the next restoreState; setEnabled reads
      // context.state.mode, so it must not run in between.
      captureHandlers.context = null;
      captureHandlers.eraserFix.release();
      captureHandlers.exposureFix.release();
      captureHandlers.lineEditor.release();
      captureHandlers.whitePage.release();
    }
    // removeFromAll gets Optional.absent() here, while removeListener always passes a present
    // listener.
    listeners.removeFromAll(Optional.absent());

    final LoadingStateTracker dialogs = this.dialogs;
    {
      dialogs.presenter = null;
      dialogs.activeStates.clear();
      dialogs.stateCounts.clear();
      // Both dialog collections are emptied and cameraAllowed returns to true, so no loading state
      // carries over into the next use of the presenter.
      dialogs.cameraAllowed = true;
      dialogs.closeOnRestart = false;
    }

    final ConfiguratorModel loader = this.loader;
    {
      // The loader's running work is cancelled before its fields are reset. NOT_LOADED matters for
      // resume, which calls setMode3d on the loader whenever the state is anything but LOADED.
      loader.cancel();
      loader.presenter = null;
      loader.loadState = ConfiguratorModel.ModelLoadState.NOT_LOADED;
      loader.state = ConfiguratorModel.ConfiguratorState.ABSENT;
      loader.depth = 0;
    }

    selectionHandler.dataSource = null;
    screenshot.scene = null;
    reports.controller = null;

    final ToolboxController toolbox = this.toolbox;
    // The null check covers an initialize without a prior restoreState, when toolbox.scene was
    // never set; the toolbox is removed through the scene before the field is cleared.
    if (toolbox.scene != null) {
      toolbox.scene.removeListener(toolbox);
    }
    toolbox.scene = null;

    final SceneController state = this.state;
    {
      // Current and pending project states are reset in place, the tracking state goes back to
      // AR_SEARCHING, scale drops to 0 and every cached collection is cleared, leaving a blank
      // scene for reuse.
      state.currentState.reset();
      state.pendingState.reset();
      state.loadingState = ArStateMachine.ViewState.IDLE;
      state.arState = TrackingObservables.ArState.AR_SEARCHING;
      state.partEvents.clear();
      state.elementStatuses.clear();
      state.dirty = false;
      state.environmentState = new ScreenshotController.ScreenshotRequest();
      state.partCache.clear();
      state.pendingMoves.clear();
      state.selectedItems.clear();
      state.scale = 0.0F;
    }

    super.initialize();
  }

  /**
   * Shows the saved project to every project listener.
   */
  @Override
  public void onProjectSaved(final Project project) {
    for (final ProjectListener projectListener : listeners.projectListeners) {
      projectListener.showProject(project);
    }
  }

  /**
   * Reports an error tied to the current project.
   */
  public void addError(final Throwable e) {
    // The current project is attached to the report so the error can be tied to it.
    AppController
      .getSettings()
      .onReport(ReportBuilder.error(e).withProject(state.currentState.project).report);
  }

  /**
   * Reports the deletion as a user-visible warning with a localized message, then removes the
   * project by id. If the project was built on a user capture, its environment becomes NONE and
   * the view switches to AR when available, otherwise to the viewer.
   */
  public void onProjectDeleted(final Throwable e) {
    AppController
      .getSettings()
      .onReport(
        ReportBuilder
          .warning(new IllegalStateException("Project was deleted !", e))
          .visibleToUser()
          .withMessage(Model.instance().text(Strings.ERROR_PROJECT_DELETED))
          .report
      );
    state.removeProject(state.currentState.project.id());
    if (
      state.currentState.project.environment().type() ==
      EnvironmentType.USER_CAPTURE
    ) {
      state.currentState.project.environment().setType(EnvironmentType.NONE);
      this.setMode(
          AppController.getSettings().isArAvailable()
            ? Mode3d.AR
            : Mode3d.VIEWER
        );
    }
  }

  @Override
  public void restoreExternalState(final Map<Enum, Serializable> inputState) {
    // The map is copied into externalState on every call, even when its processing is deferred.
    storeExternalState(inputState);

    // Before resume the map is only parked in pendingState, and resume calls back here. Once
    // resumed, the work runs after a zero-delay timer and on the io scheduler, stored under
    // LOADING_FROM_EXTERNAL_STATE so a later call reuses the same slot.
    if (!resumed) this.pendingState = Optional.of(inputState); else {
      this.pendingState = Optional.absent();
      subscriptions.replace(
        Subscription.LOADING_FROM_EXTERNAL_STATE,
        io.reactivex.Completable
          .timer(0, TimeUnit.MILLISECONDS)
          .andThen(
            io.reactivex.Completable.fromAction(
              (io.reactivex.functions.Action) () -> {
                // The opening mode is applied before any state is loaded, so the state below is
                // loaded under the new mode.
                if (inputState.containsKey(StateKey.OPENING_MODE)) {
                  this.setMode((Mode3d) inputState.get(StateKey.OPENING_MODE));
                }
                // A missing HAS_OPENING_ACTION counts as false: the state is loaded unless that
                // flag is present and true.
                if (
                  !inputState.containsKey(StateKey.HAS_OPENING_ACTION) ||
                  !(Boolean) inputState.get(StateKey.HAS_OPENING_ACTION)
                ) {
                  final Optional<ProjectState> loadState = Optional.fromNullable(
                      (ProjectState) inputState.get(StateKey.STATE_TO_LOAD)
                    );
                  // STATE_TO_LOAD is loaded only if it differs from both the current and the
                  // pending state, so sending the same external state twice does not reload a
                  // project that is shown or already being loaded.
                  if (
                    loadState.isPresent() &&
                    !loadState.get().equals(state.currentState) &&
                    !loadState.get().equals(state.pendingState)
                  ) loader.loadProjectState(loadState.get());
                }
              }
            )
              .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          )
          .subscribe()
      );
    }
  }

  /**
   * Attach the engine consumers this scene needs for the current mode.
   *
   * @param enabled If {@code true}, also apply the engine settings and
   *                subscribe to the engine's general events.
   */
  @Override
  public void setEnabled(final boolean enabled) {
    // Reset first.
    subscriptions.disposeFor(Subscription.USER_CAPTURE);
    subscriptions.disposeFor(Subscription.EDITOR_MASK);
    subscriptions.disposeFor(Subscription.EDITOR_STATE);
    subscriptions.disposeFor(Subscription.LINE_EDITOR_RESULTS);
    subscriptions.disposeFor(Subscription.VERTICALITY);
    subscriptions.disposeFor(Subscription.WHITE_PAGE_CLICK);
    subscriptions.disposeFor(Subscription.WHITE_PAGE_PATH);

    // Apply parameters
    this.applyRenderingOptions();

    // Also model the behavior of some interface elements.
    toolbox.setDisplayed(false, true);
    // Both point-of-information layers and multi-selection are switched off on every call,
    // overriding whatever values those toolbox fields held before.
    toolbox.setRoomVisible(false, true);
    toolbox.multiSelectionEnabled = false;
    toolbox.refreshMultiSelection();

    // The registry is reached through toolbox.scene, which restoreState set to this presenter, so
    // every toggle listener registered here is hidden.
    for (final ToggleListener toggleListener : toolbox.scene.listeners.toggleListeners) {
      Collections.emptyList();
      Collections.emptyList();
      Collections.emptyList();
      toggleListener.setVisible(false);
    }

    final ArStateMachine cameraState = this.cameraState;
    {
      // The view state follows the mode. The two white page modes map to their own states, VIEWER
      // waits for the 360 furniture view, and AR replays the pricing service's tracking state only
      // if its current state is saved; any other mode leaves the view state as it was.
      switch (state.mode) {
        case WHITEPAGE_CAMERA:
          cameraState.setViewState(ArStateMachine.ViewState.WHITE_PAGE_CAMERA);
          break;
        case WHITEPAGE_EDITOR:
          cameraState.setViewState(
            ArStateMachine.ViewState.WHITE_PAGE_EDITION_STEP1
          );
          break;
        case VIEWER:
          cameraState.setViewState(
            ArStateMachine.ViewState.WAITING_FOR_FURNITURE_360
          );
          break;
        case AR:
          if (AppController.getPricingService().getState().currentState.isSaved()) cameraState.onArStateChanged(
              AppController.getPricingService().getState().arState
            );
          break;
        default:
          break;
      }
    }
    // Only the current mode's subscriptions are created. Since the mode-specific keys were
    // disposed above, switching for example from LINE_EDITOR to VIEWER leaves no editor
    // subscription behind.
    switch (state.mode) {
      case LINE_EDITOR:
        {
          // Each line result is saved as LinesData on the current base capture through the cart
          // store; then the projects section is shown and, if resumed, the mode switches to the
          // capture's associated 3D mode. Without a base capture, an error naming the environment
          // type is reported instead.
          subscriptions.replace(
            Subscription.LINE_EDITOR_RESULTS,
            ObservableBridge
              .toObservable(EngineCommands.observeLineEditorResults())
              .subscribe(
                (io.reactivex.functions.Consumer<LineEvent>) results -> {
                  try {
                    final Optional<? extends BaseCapture> capture = state.currentState.project
                      .environment()
                      .currentBaseCapture();
                    if (capture.isPresent()) {
                      final com.talrerel.osmose.core.capture.async.CaptureManager captureRepository = DataLayerFactory.environments();
                      final BaseCapture baseCapture = capture.get();
                      final LinesData lineData = new LinesData(results.lines);
                      captureRepository.factory.dataSource.cartStore().execute(
                          LinesSaveTask.create(captureRepository, lineData, baseCapture)
                        );
                      AppController
                        .getSettings()
                        .showSections(AppSettings.Section.PROJECTS);
                      if (resumed) this.setMode(capture.get().associated3dMode());
                    } else AppController
                      .getSettings()
                      .onReport(
                        ReportBuilder
                          .error(
                            new IllegalStateException(
                              "Cannot save the lines for this environment type : " +
                              state.currentState.project.environment().type().name()
                            )
                          )
                          .report
                      );
                  } catch (final Exception e) {
                    AppController
                      .getSettings()
                      .onReport(
                        ReportBuilder
                          .warning(
                            new WrappedException(
                              Model
                                .instance()
                                .text(Strings.ERROR_MASK_CREATION),
                              e
                            )
                          )
                          .withProject(state.currentState.project)
                          .report
                      );
                  } finally {
                    // The finally block ends all dialog states after a save, a reported missing
                    // capture or a caught exception alike, so a dialog opened for the editor is
                    // always closed.
                    dialogs.endAllStates();
                  }
                },
                error -> {
                  // An error on the stream terminates the subscription under RxJava rules; the
                  // dialogs are ended here too because the finally above only covers delivered
                  // values.
                  AppController
                    .getSettings()
                    .onReport(
                      ReportBuilder
                        .warning(
                          new WrappedException(
                            Model
                              .instance()
                              .text(Strings.ERROR_MASK_CREATION),
                            error
                          )
                        )
                        .withProject(state.currentState.project)
                        .report
                    );
                  dialogs.endAllStates();
                }
              )
          );
          // Gesture phases from the editor drive the selected items. MASK_EDITOR registers the
          // same subscription under the same key.
          subscriptions.replace(
            Subscription.EDITOR_STATE,
            ObservableBridge
              .toObservable(EngineCommands.observeEditorStates())
              .subscribe(
                (io.reactivex.functions.Consumer<GestureListener.GesturePhase[]>) phases ->
                  state.setSelectedItems(phases),
                error ->
                  AppController
                    .getSettings()
                    .onReport(
                      ReportBuilder
                        .error(error)
                        .withProject(state.currentState.project)
                        .report
                    )
              )
          );
          break;
        }
      case MASK_EDITOR:
        {
          // Each mask result is first written as an image in the user capture mask directory under
          // a new capture file name; its absolute path and the polylines then form the MaskData
          // saved with the capture.
          subscriptions.replace(
            Subscription.EDITOR_MASK,
            ObservableBridge
              .toObservable(EngineCommands.observeMaskResults())
              .subscribe(
                (io.reactivex.functions.Consumer<FilledShapeEvent>) results -> {
                  try {
                    final Optional<? extends BaseCapture> capture = state.currentState.project
                      .environment()
                      .currentBaseCapture();
                    if (capture.isPresent()) {
                      final com.talrerel.osmose.core.capture.async.CaptureManager captureRepository = DataLayerFactory.environments();
                      final BaseCapture baseCapture = capture.get();
                      final MaskData maskData = new MaskData(
                        AppController
                          .getSettings()
                          .saveImage(
                            results.mask,
                            new File(Model.files().directoryFor(DirectoryType.USER_CAPTURE_MASK)),
                            UserCapture.captureFileName(),
                            false
                          )
                          .getAbsolutePath(),
                        results.polylines
                      );
                      final BaseCapture.Mask mask = baseCapture.mask();
                      try {
                        captureRepository.factory.dataSource.cartStore().execute(
                            MaskSaveTask.create(captureRepository, mask, maskData, baseCapture)
                          );
                      } catch (final Exception e) {
                        // If the mask transaction throws, the mask held in memory for this capture
                        // is cleared (its new image file deleted) so that later reads do not see a
                        // mask the database never stored. The exception is rethrown so the outer catch reports it and the
                        // finally block still ends the dialogs.
                        mask.cleanMask();
                        throw e;
                      }
                      AppController
                        .getSettings()
                        .showSections(AppSettings.Section.PROJECTS);
                      // Short-circuit: when not resumed, setMode is not called at all. When
                      // resumed, setMode returns false if the mode is already current, and only
                      // then is the mask texture pushed straight to the engine; null polylines or
                      // an empty list send null instead of the mask.
                      if (
                        resumed &&
                        !this.setMode(capture.get().associated3dMode())
                      ) EngineCommands.setMaskTexture(
                        error ->
                          AppController
                            .getSettings()
                            .onReport(ReportBuilder.error(error).report),
                        results.polylines != null && !results.polylines.isEmpty()
                          ? results.mask
                          : null
                      );
                    } else AppController
                      .getSettings()
                      .onReport(
                        ReportBuilder
                          .error(
                            new IllegalStateException(
                              "Cannot save the mask for this environment type : " +
                              state.currentState.project.environment().type().name()
                            )
                          )
                          .report
                      );
                  } catch (final Exception e) {
                    AppController
                      .getSettings()
                      .onReport(
                        ReportBuilder
                          .warning(
                            new WrappedException(
                              Model
                                .instance()
                                .text(Strings.ERROR_MASK_CREATION),
                              e
                            )
                          )
                          .withProject(state.currentState.project)
                          .report
                      );
                  } finally {
                    // Same rule as the line editor: dialogs end whatever the outcome of the mask
                    // save.
                    dialogs.endAllStates();
                  }
                },
                error -> {
                  AppController
                    .getSettings()
                    .onReport(
                      ReportBuilder
                        .warning(
                          new WrappedException(
                            Model
                              .instance()
                              .text(Strings.ERROR_MASK_CREATION),
                            error
                          )
                        )
                        .withProject(state.currentState.project)
                        .report
                    );
                  dialogs.endAllStates();
                }
              )
          );
          subscriptions.replace(
            Subscription.EDITOR_STATE,
            ObservableBridge
              .toObservable(EngineCommands.observeEditorStates())
              .subscribe(
                (io.reactivex.functions.Consumer<GestureListener.GesturePhase[]>) phases ->
                  state.setSelectedItems(phases),
                error ->
                  AppController
                    .getSettings()
                    .onReport(
                      ReportBuilder
                        .error(error)
                        .withProject(state.currentState.project)
                        .report
                    )
              )
          );
          break;
        }
      case VERTICALITY:
        {
          // Verticality data goes to the first user capture, not to currentBaseCapture as in the
          // editors. Position, direction and up are converted to core vectors, then saved
          // asynchronously under the VERTICALITY attribute.
          subscriptions.replace(
            Subscription.VERTICALITY,
            ObservableBridge
              .toObservable(EngineCommands.observeVerticality())
              .subscribe(
                (io.reactivex.functions.Consumer<CameraDirectionData>) data -> {
                  final Optional capture = state.currentState.project
                    .environment()
                    .userCaptures()
                    .first();
                  final boolean unsavedCapture;
                  if (capture.isPresent()) {
                    ((UserCapture) capture.get()).setCameraPosition(
                        ModelConverter.toCoreVector(data.position)
                      );
                    ((UserCapture) capture.get()).setCameraDirection(
                        ModelConverter.toCoreVector(data.direction)
                      );
                    ((UserCapture) capture.get()).setCameraUp(
                        ModelConverter.toCoreVector(data.up)
                      );
                    DataLayerFactory.environments().updateAsync(
                        (BaseCapture) capture.get(),
                        com.talrerel.osmose.core.capture.async.CaptureManager.CaptureAttribute.VERTICALITY
                      );
                    AppController
                      .getSettings()
                      .showSections(AppSettings.Section.PROJECTS);
                    // unsavedCapture is true when setMode found the mode already current, and also
                    // when there is no user capture at all.
                    unsavedCapture =
                      !this.setMode(((UserCapture) capture.get()).associated3dMode());
                  } else {
                    unsavedCapture = true;
                  }
                  // The mask texture is reloaded from the saved mask image only if the mode did
                  // not change, a capture exists and its mask is valid. For example, with the
                  // associated mode already current and a valid mask, setMode returns false and
                  // the texture is set here.
                  if (
                    unsavedCapture &&
                    capture.isPresent() &&
                    ((UserCapture) capture.get()).mask().isValid()
                  ) {
                    EngineCommands.setMaskTexture(
                      error ->
                        AppController
                          .getSettings()
                          .onReport(ReportBuilder.error(error).report),
                      new Pixmap(
                        new FileHandle(
                          ((UserCapture) capture.get()).mask().maskAsImage.get()
                        )
                      )
                    );
                  }
                },
                error ->
                  AppController
                    .getSettings()
                    .onReport(
                      ReportBuilder
                        .error(error)
                        .withProject(state.currentState.project)
                        .report
                    )
              )
          );
          break;
        }
      case WHITEPAGE_EDITOR:
        {
          // Clicks go to point detection and drawn paths to showLines on the white page handler;
          // both report errors with the project attached.
          subscriptions.replace(
            Subscription.WHITE_PAGE_CLICK,
            ObservableBridge
              .toObservable(EngineCommands.observeWhitePageClicks())
              .subscribe(
                (io.reactivex.functions.Consumer<Vector2>) click ->
                  captureHandlers.whitePage.detectPoints(click),
                error ->
                  AppController
                    .getSettings()
                    .onReport(
                      ReportBuilder
                        .error(error)
                        .withProject(state.currentState.project)
                        .report
                    )
              )
          );
          subscriptions.replace(
            Subscription.WHITE_PAGE_PATH,
            ObservableBridge
              .toObservable(EngineCommands.observeWhitePagePaths())
              .subscribe(
                (io.reactivex.functions.Consumer<List>) path ->
                  captureHandlers.whitePage.showLines(path),
                error ->
                  AppController
                    .getSettings()
                    .onReport(
                      ReportBuilder
                        .error(error)
                        .withProject(state.currentState.project)
                        .report
                    )
              )
          );
          break;
        }
      case AR:
        {
          // Captures are buffered when they arrive faster than they are consumed, mapped through
          // RenderStateFunction, then delivered on the application scheduler to the handlers'
          // result and error callbacks.
          subscriptions.replace(
            Subscription.USER_CAPTURE,
            ObservableBridge
              .toObservable(EngineCommands.observeUserCaptures())
              .onBackpressureBuffer()
              .map(RenderStateFunction.instance())
              .observeOn(AppController.getSettings().getScheduler())
              .subscribe(
                capture -> DefaultCaptureManager.onCaptureResult(this.captureHandlers, (UserCapture) capture),
                error -> DefaultCaptureManager.onCaptureError(this.captureHandlers, error)
              )
          );
          break;
        }
      case FREEZE:
      case FREEZE_WHITE_PAGE:
        {
          // Both freeze modes show the current base capture through the configurator without
          // subscribing to anything; with no base capture nothing is shown.
          final Optional<? extends BaseCapture> capture = state.currentState.project
            .environment()
            .currentBaseCapture();
          if (capture.isPresent()) {
            ConfiguratorModel.showCapture(capture.get());
          }
          break;
        }
      default:
        break;
    }

    // Engine settings and general event subscriptions are set only when enabled is true; with
    // false, the subscriptions already stored under those keys are neither replaced nor disposed
    // here.
    if (enabled) {
      // The limit is set to Float.POSITIVE_INFINITY, then each boolean or numeric setting is read
      // from the app settings and pushed to the engine, most with a callback that reports engine
      // errors along with the current project.
      EngineCommands.setLimit(Float.POSITIVE_INFINITY);
      EngineCommands.setCameraCollision(
        AppController
          .getSettings()
          .getBooleanSetting(AppSettings.BooleanSetting.ENABLE_CAMERA_COLLISION)
      );
      EngineCommands.setPoiMobility(
        error ->
          AppController
            .getSettings()
            .onReport(
              ReportBuilder
                .error(error)
                .withProject(state.currentState.project)
                .report
            ),
        AppController
          .getSettings()
          .getBooleanSetting(AppSettings.BooleanSetting.DISABLE_POI_MOBILITY)
      );
      EngineCommands.setFurnitureAdjustment(
        error ->
          AppController
            .getSettings()
            .onReport(
              ReportBuilder
                .error(error)
                .withProject(state.currentState.project)
                .report
            ),
        AppController
          .getSettings()
          .getBooleanSetting(AppSettings.BooleanSetting.ENABLE_FURNITURE_ADJUSTMENT)
      );
      EngineCommands.setRotationDelay(
        error ->
          AppController
            .getSettings()
            .onReport(
              ReportBuilder
                .error(error)
                .withProject(state.currentState.project)
                .report
            ),
        AppController
          .getSettings()
          .getNumericSetting(AppSettings.NumericSetting.DEMO_ROTATION_DELAY)
          .floatValue()
      );
      EngineCommands.setScreenWidth(
        error ->
          AppController
            .getSettings()
            .onReport(
              ReportBuilder
                .error(error)
                .withProject(state.currentState.project)
                .report
            ),
        AppController.getSettings().getScreenWidth()
      );
      EngineCommands.setSceneScale(
        error ->
          AppController
            .getSettings()
            .onReport(
              ReportBuilder
                .error(error)
                .withProject(state.currentState.project)
                .report
            ),
        AppController
          .getSettings()
          .getBooleanSetting(AppSettings.BooleanSetting.ENABLE_SCENE_SCALE)
      );
      EngineCommands.setMagnetism(
        error ->
          AppController
            .getSettings()
            .onReport(
              ReportBuilder
                .error(error)
                .withProject(state.currentState.project)
                .report
            ),
        AppController
          .getSettings()
          .getBooleanSetting(AppSettings.BooleanSetting.ENABLE_MAGNETISM)
      );
      EngineCommands.setAlignmentFromBehind(
        error ->
          AppController
            .getSettings()
            .onReport(
              ReportBuilder
                .error(error)
                .withProject(state.currentState.project)
                .report
            ),
        AppController
          .getSettings()
          .getBooleanSetting(AppSettings.BooleanSetting.ENABLE_ALIGNMENT_FROM_BEHIND)
      );
      EngineCommands.setScreenOrigin(
        AppController.getSettings().getScreenOrigin()
      );

      // The three rectangles start empty and are filled in place by layoutRectangles before being
      // sent to the engine as panel, toolbar and tree.
      final Rectangle panel = new Rectangle(),
        toolbar = new Rectangle(),
        tree = new Rectangle();
      AppController
        .getSettings()
        .layoutRectangles(panel, toolbar, tree);
      EngineCommands.setLayoutRectangles(
        error ->
          AppController
            .getSettings()
            .onReport(ReportBuilder.error(error).report),
        panel,
        toolbar,
        tree
      );
      EngineCommands.setPoiMode(
        AppController.getSettings().getPoiMode()
      );
      // Engine exceptions arrive as values; both those values and stream errors are reported the
      // same way on the application scheduler.
      subscriptions.replace(
        Subscription.EXCEPTIONS,
        ObservableBridge
          .toObservable(EngineCommands.observeExceptions())
          .observeOn(AppController.getSettings().getScheduler())
          .subscribe(
            (io.reactivex.functions.Consumer<Exception>) e ->
              AppController
                .getSettings()
                .onReport(
                  ReportBuilder
                    .error(e)
                    .withProject(state.currentState.project)
                    .report
                ),
            e ->
              AppController
                .getSettings()
                .onReport(
                  ReportBuilder
                    .error(e)
                    .withProject(state.currentState.project)
                    .report
                )
          )
      );
      // Every empty click, whatever the Boolean carries, goes through onAction as EMPTY_CLICK,
      // which dismisses an open toolbox. This subscription has no error callback.
      subscriptions.replace(
        Subscription.CLICK,
        ObservableBridge
          .toObservable(EngineCommands.observeEmptyClicks())
          .observeOn(AppController.getSettings().getScheduler())
          .subscribe(
            (io.reactivex.functions.Consumer<Boolean>) clicked ->
              this.onAction(ActionListener.UiAction.EMPTY_CLICK)
          )
      );
      // Each selection event first dismisses the toolbox and copies the engine's LongArray into
      // boxed ids; an empty array leaves configurationIds untouched.
      subscriptions.replace(
        Subscription.SELECTION,
        ObservableBridge
          .toObservable(EngineCommands.observeSelections())
          .observeOn(AppController.getSettings().getScheduler())
          .subscribe(
            (io.reactivex.functions.Consumer<LongArray>) ids -> {
              this.toolbox.dismissIfOpen();
              final List selectedIds = Lists.newArrayListWithCapacity(ids.size);
              for (int index = 0; index < ids.size; index++) {
                selectedIds.add(Long.valueOf(ids.get(index)));
              }
              if (!selectedIds.isEmpty()) {
                // The previous selection is copied before configurationIds is cleared and
                // refilled, keeping only ids whose configuration exists and can be displayed.
                final List previousSelection = Lists.newArrayList(state.currentState.configurationIds);
                final int selectedCount = selectedIds.size();
                final ProjectState current = state.currentState;
                current.configurationIds.clear();
                for (final Long id : (List<Long>) selectedIds) {
                  final Optional<Configuration> configuration = current.getConfiguration(id.longValue());
                  if (configuration.isPresent() && configuration.get().canBeDisplayed()) {
                    current.configurationIds.add(id);
                  }
                }
                final List newSelection = Lists.newArrayList(state.currentState.configurationIds);
                // The listener is notified only if the filtered selection differs in size or
                // content from the previous one. For example, previous [3, 5] and engine ids [5,
                // 3] give no notification, while [3] followed by [3, 7] does, provided 7 is
                // displayable.
                if (
                  previousSelection.size() != newSelection.size() ||
                  !previousSelection.containsAll(newSelection)
                ) {
                  // selectedCount is the number of ids the engine reported, before filtering. A
                  // single configuration is passed only when exactly one id came in; any other
                  // count passes Optional.absent().
                  final Optional selection = selectedCount != 1
                    ? Optional.absent()
                    : state.currentState.getConfiguration(((Long) selectedIds.get(0)).longValue());
                  state.listener.onSelectionChanged(selection);
                }
              }
            }
          )
      );
      // Each engine pixmap becomes a capture through the screenshot controller, is mapped to a
      // result pair, and reaches onScreenshotTaken on the application scheduler; buffering holds
      // bursts until they are consumed.
      subscriptions.replace(
        Subscription.SCREENSHOT,
        ObservableBridge
          .toObservable(EngineCommands.observeScreenshots())
          .onBackpressureBuffer()
          .map(pixmap -> ScreenshotController.createCapture(this.screenshot, (Pixmap) pixmap))
          .map(ResultFunction.instance())
          .observeOn(AppController.getSettings().getScheduler())
          .subscribe(
            pair -> ScreenshotController.onScreenshotTaken(this.screenshot, (Pair) pair),
            error -> ScreenshotController.onScreenshotError(this.screenshot, error)
          )
      );
      subscriptions.replace(
        Subscription.TRANSFORMATIONS,
        ObservableBridge
          .toObservable(EngineCommands.observeTransformations())
          .subscribe(
            (io.reactivex.functions.Consumer<ItemManager.TransformEvent>) event -> {
              // A negative parent id means that configurations were moved,
              // otherwise accessories of that configuration were.
              if (event.parentId < 0L) {
                // operationInProgress is read once per event, so every entry of one event takes
                // the same path, either moved now or parked in pendingMoves.
                final Map<Long, Placement> transformations =
                  ModelConverter.toTransformMap(event.transformations);
                final boolean operationInProgress = loader.state.isOperationInProgress();
                final Collection changed = Lists.newArrayListWithCapacity(transformations.size());
                for (final Map.Entry<Long, Placement> entry : transformations.entrySet()) {
                  final long configurationId = entry.getKey().longValue();
                  final Placement transformation = entry.getValue();
                  final Optional moved;
                  // While the loader has an operation in progress, no configuration is moved
                  // directly. Every transformation from this event is parked in
                  // pendingMoves, and the same happens when moveConfiguration yields
                  // nothing.
                  if (operationInProgress) {
                    moved = Optional.absent();
                  } else {
                    moved = state.currentState.project.moveConfiguration(configurationId, transformation);
                  }
                  if (!moved.isPresent()) {
                    state.pendingMoves.put(configurationId, transformation);
                    continue;
                  }
                  // moved pairs the configuration with a Boolean; only a true flag together with a
                  // non-negative id puts the configuration into changed, so negative ids never
                  // reach onProjectChanged.
                  if (
                    (Boolean) ((Pair) moved.get()).second &&
                    ((Configuration) ((Pair) moved.get()).first).getId() >= 0L
                  ) {
                    changed.add(((Pair) moved.get()).first);
                  }
                }
                // A single onProjectChanged call covers the whole event, with the moved
                // configurations as the only non-empty list and false as the flag; an event where
                // nothing qualified sends nothing.
                if (!changed.isEmpty()) {
                  state.listener.onProjectChanged(
                    state.currentState.project,
                    false,
                    Collections.emptyList(),
                    changed,
                    Collections.emptyList()
                  );
                }
              } else {
                // Here moved pairs the configuration with a nested pair whose second element is
                // the Boolean flag, one level deeper than in the configuration branch above.
                final long parentId = event.parentId;
                final Map<Long, Placement> transformations =
                  ModelConverter.toTransformMap(event.transformations);
                final Collection changed = Lists.newArrayListWithCapacity(transformations.size());
                for (final Map.Entry<Long, Placement> entry : transformations.entrySet()) {
                  final long accessoryId = entry.getKey().longValue();
                  final Placement transformation = entry.getValue();
                  final Optional moved = state.currentState.project.moveAccessory(parentId, accessoryId, transformation);
                  // An accessory move that yields nothing is kept in pendingRelations, keyed
                  // by the (parent id, accessory id) pair, so two accessories with the same id
                  // under different parents do not overwrite each other.
                  if (!moved.isPresent()) {
                    state.pendingRelations.put(new Pair<>(parentId, accessoryId), transformation);
                    continue;
                  }
                  if (
                    (Boolean) ((Pair) ((Pair) moved.get()).second).second &&
                    ((Configuration) ((Pair) moved.get()).first).getId() >= 0L
                  ) {
                    changed.add(((Pair) moved.get()).first);
                  }
                }
                if (!changed.isEmpty()) {
                  state.listener.onProjectChanged(
                    state.currentState.project,
                    false,
                    Collections.emptyList(),
                    changed,
                    Collections.emptyList()
                  );
                }
              }
            },
            e ->
              AppController
                .getSettings()
                .onReport(
                  ReportBuilder
                    .error(e)
                    .withProject(state.currentState.project)
                    .report
                )
          )
      );
      // A null info is ignored. Otherwise it becomes the toolbox focus, and the configuration is
      // looked up in the pricing service's current state rather than in this scene's state.
      subscriptions.replace(
        Subscription.POIC,
        ObservableBridge
          .toObservable(EngineCommands.observePoicClicks())
          .observeOn(AppController.getSettings().getScheduler())
          .subscribe(
            (io.reactivex.functions.Consumer<PoiPicker.PoiInfo>) info -> {
              if (info != null) {
                toolbox.focus = Optional.fromNullable(info);
                final Optional<Configuration> configuration = AppController
                  .getPricingService()
                  .getState()
                  .currentState.getConfiguration(info.itemId);
                if (
                  configuration.isPresent() &&
                  configuration.get().canBeDisplayed() &&
                  toolbox.focus.isPresent()
                ) {
                  // SHADE, REPLACE, ADD and POI_CLASSIC hide the display and open the
                  // configuration toolbox. DELETE removes every accessory of that configuration at
                  // the clicked location given by parentId and tags, one removal per accessory;
                  // other render modes do nothing.
                  switch (info.renderMode) {
                    case SHADE:
                    case REPLACE:
                    case ADD:
                    case POI_CLASSIC:
                      toolbox.scene.displayToggle.hide();
                      toolbox.setMode(Toolbox.ToolboxMode.CONFIGURATION);
                      break;
                    case DELETE:
                      for (final Accessory acc : configuration
                        .get()
                        .accessoriesOnLocation(
                          info.parentId,
                          PartInstance.PartTarget.from(info.tags)
                        )) {
                        final ProjectPresenter scene = toolbox.scene;
                        final long configurationId = info.itemId;
                        // A new PartRemoval is built for each accessory, with keepPart and silent
                        // false and no chooser item or ids, so nothing carries over from one
                        // removal to the next.
                        final PartRemoval removal = new PartRemoval(scene, configurationId);
                        removal.furniturePart = acc;
                        removal.partChooserItem = Optional.absent();
                        removal.ids = Collections.emptyList();
                        removal.keepPart = false;
                        removal.silent = false;
                        scene.loader.removePart(removal, false);
                      }
                      break;
                    default:
                      break;
                  }
                }
              }
            },
            e ->
              AppController
                .getSettings()
                .onReport(
                  ReportBuilder
                    .warning(e)
                    .withProject(state.currentState.project)
                    .report
                )
          )
      );
      // Each click becomes a stream of points of information. For a known configuration, the POI
      // cache table is queried on the io scheduler by the furniture's catalog id and the click
      // label; for an unknown one the stream is empty. There is no observeOn here, so
      // setPointOfInformation runs on the thread the inner flow emits on.
      subscriptions.replace(
        Subscription.POII,
        ObservableBridge
          .toObservable(EngineCommands.observePoiiClicks())
          .flatMap(
            info -> {
              final Optional<Configuration> configuration = state.currentState.getConfiguration(
                info.itemId
              );
              final io.reactivex.Flowable pointsOfInformation;
              if (configuration.isPresent()) {
                // The cast requires the POIS cache to be a PointsOfInformationTable.
                final PointsOfInformationTable table = (PointsOfInformationTable) StorageProvider.instance.cacheDatabase.getCache(CacheDatabase.CacheType.POIS);
                final long catalogId = configuration.get().furniture().catalog().getId();
                final String key = info.label;
                pointsOfInformation = io.reactivex.Flowable
                  .create(emitter -> PointsOfInformationTable.emitPointsOfInformation(table, catalogId, key, emitter), io.reactivex.BackpressureStrategy.BUFFER)
                  .cast(PointOfInformation.class)
                  .subscribeOn(io.reactivex.schedulers.Schedulers.io());
              } else {
                pointsOfInformation = io.reactivex.Flowable.empty();
              }
              return pointsOfInformation;
            }
          )
          .map(pointOfInformation -> Optional.of(pointOfInformation))
          .subscribe(
            (io.reactivex.functions.Consumer<Optional>) toolbox::setPointOfInformation,
            e ->
              AppController
                .getSettings()
                .onReport(
                  ReportBuilder
                    .warning((Throwable) e)
                    .withProject(state.currentState.project)
                    .report
                )
          )
      );
      // Status changes of the POIC layer reach the toolbox on the application scheduler; errors
      // are reported as warnings, as for POII status below.
      subscriptions.replace(
        Subscription.POIC_STATUS,
        ObservableBridge
          .toObservable(EngineCommands.observePoicStatus())
          .observeOn(AppController.getSettings().getScheduler())
          .subscribe(
            toolbox::onPoicStatusChanged,
            (io.reactivex.functions.Consumer<Throwable>) e ->
              AppController
                .getSettings()
                .onReport(
                  ReportBuilder
                    .warning(e)
                    .withProject(state.currentState.project)
                    .report
                )
          )
      );
      subscriptions.replace(
        Subscription.POII_STATUS,
        ObservableBridge
          .toObservable(EngineCommands.observePoiiStatus())
          .observeOn(AppController.getSettings().getScheduler())
          .subscribe(
            toolbox::onPoiiStatusChanged,
            (io.reactivex.functions.Consumer<Throwable>) e ->
              AppController
                .getSettings()
                .onReport(
                  ReportBuilder
                    .warning(e)
                    .withProject(state.currentState.project)
                    .report
                )
          )
      );
    }

    // After the mode subscriptions, each capture handler gets its start, draw or refresh call so
    // it matches the mode that was just set up.
    final DefaultCaptureManager captureHandlers = this.captureHandlers;
    {
      captureHandlers.whitePage.start();
      captureHandlers.lineEditor.drawLines();
      captureHandlers.eraserFix.refreshIfCurrentMode();
      captureHandlers.exposureFix.refreshIfCurrentMode();
      // Each call to setEnabled resets the capture state to NO_CURRENT_CAPTURE and clears
      // captureAllowed before recomputing them for the new mode.
      captureHandlers.state = CaptureManager.CaptureState.NO_CURRENT_CAPTURE;
      captureHandlers.captureAllowed = false;
      // In AR, capture is allowed only while the pricing service reports AR_FOLLOWING, and
      // listeners receive that value. In every other mode active becomes true and captureAllowed
      // stays false; PROJECT_CREATE requires !active, so no capture starts outside AR.
      if (captureHandlers.context.state.mode.equals(Mode3d.AR)) {
        captureHandlers.active = false;
        if (!captureHandlers.active) {
          captureHandlers.captureAllowed = AppController.getPricingService().getState().arState
            .equals(TrackingObservables.ArState.AR_FOLLOWING);
          captureHandlers.updateListeners();
        }
      } else {
        captureHandlers.active = true;
      }
    }

    // This subscription is replaced on every call, including when enabled is false, so
    // finishLoading3dMode runs after each mode setup.
    subscriptions.replace(
      Subscription.LOADING_FINISHED_FOR_3D,
      io.reactivex.Completable
        .fromAction((io.reactivex.functions.Action) this.loader::finishLoading3dMode)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .subscribe()
    );

    // Update any controller/listener with initial state.
    for (final DrawingListener drawingListener : this.listeners.drawingListeners) drawingListener.apply();
  }

  /**
   * The camera state machine receives the new tracking state, but captureAllowed is recomputed
   * from the pricing service's arState rather than from the argument; capture listeners are
   * updated either way.
   */
  @Override
  public void onTrackingStateChanged(final TrackingObservables.ArState trackingState) {
    cameraState.onArStateChanged(trackingState);
    final DefaultCaptureManager captureHandlers = this.captureHandlers;
    captureHandlers.captureAllowed = AppController.getPricingService().getState().arState
      .equals(TrackingObservables.ArState.AR_FOLLOWING);
    captureHandlers.updateListeners();
  }

  /**
   * Returns true only when the mode actually changes; calling it with the current mode does
   * nothing and returns false, which the mask and verticality handlers use to decide whether to
   * push a texture themselves.
   */
  @Override
  public boolean setMode(final Mode3d mode) {
    final boolean updated;

    if (state.mode != mode) {
      this.loader.setMode3d(mode);

      // The white page listeners compare against the old mode, so this must run before
      // state.setMode: entering WHITEPAGE_CAMERA fires opened and leaving it fires closed. The
      // loader receives the new mode first, and the view state drops to IDLE before the scene's
      // own mode changes.
      if (mode.equals(Mode3d.WHITEPAGE_CAMERA)) for (final WhitePageCameraListener l : this.listeners.whitePageCameraListeners) l.onWhitePageCameraOpened(); else if (
        state.mode.equals(Mode3d.WHITEPAGE_CAMERA)
      ) for (final WhitePageCameraListener l : this.listeners.whitePageCameraListeners) l.onWhitePageCameraClosed();

      this.cameraState.setViewState(ArStateMachine.ViewState.IDLE);
      this.state.setMode(mode);

      updated = true;
    } else updated = false;

    return updated;
  }

  /**
   * The white page, eraser, exposure and line editor modes return their handler's validate result.
   * MASK_EDITOR and VERTICALITY enable or disable rendering as a side effect and return true;
   * every other mode returns false.
   */
  @Override
  public boolean isLoaded() {
    boolean loaded = true;
    switch (this.state.mode) {
      case WHITEPAGE_EDITOR:
      case WHITEPAGE_CAMERA:
        loaded = this.captureHandlers.whitePage.validate();
        break;
      case ERASER:
        loaded = this.captureHandlers.eraserFix.validate();
        break;
      case EXPOSURE_FIX:
        loaded = this.captureHandlers.exposureFix.validate();
        break;
      case LINE_EDITOR:
        loaded = this.captureHandlers.lineEditor.validate();
        break;
      case MASK_EDITOR:
        this.captureHandlers.enableRendering();
        break;
      case VERTICALITY:
        this.captureHandlers.disableRendering();
        break;
      default:
        loaded = false;
        break;
    }
    return loaded;
  }

  @Override
  public SceneController getState() {
    return this.state;
  }

  @Override
  public LoadingStateTracker getLoadingTracker() {
    return this.dialogs;
  }

  /**
   * Returns the field itself, so changes made by the caller appear in externalState.
   */
  @Override
  public HashMap<Enum, Serializable> getStateMap() {
    return externalState;
  }

  @Override
  public void loadState(final ProjectState pendingProject) {
    // A clean load goes straight to the loader. Otherwise the projected count is checked first:
    // current basic configurations, plus the pending project's basic configurations for an
    // additive load, minus the configurations to remove for a negative one. For example, 8
    // current, 3 added and 1 removed give 10, which opens the maximum dialog when
    // getMaxRecentItems is below 10.
    if (!pendingProject.loadMode.isClean()) {
      final int currentItems =
        this.state.currentState.project.basicConfigurations().size();
      if (
        (pendingProject.loadMode.isAdditive()
          ? pendingProject.project.basicConfigurations().size()
          : 0) +
        currentItems -
        (pendingProject.loadMode.isNegative()
          ? pendingProject.configurations.size()
          : 0) >
        AppController.getSettings().getMaxRecentItems()
      ) {
        this.dialogs.startMaximumConfigReached();
      } else {
        final ConfiguratorModel loader = this.loader;
        final ProjectState current = this.state.currentState;
        if (pendingProject.loadMode.isClean()) {
          throw new IllegalArgumentException(
            "Do not use startLoadFrom with a clean load state !"
          );
        }
        // The new state starts as a reset duplicate of the current one. Added configurations are
        // prepared against the current project and then added to the new project; removed ones are
        // stored as copies in configurations.
        final ProjectState newState = current.duplicate();
        newState.reset();
        final Collection<Configuration> toAdd = Lists.newArrayList();
        final Collection toRemove = Lists.newArrayList();
        if (pendingProject.loadMode.isAdditive()) {
          toAdd.addAll(pendingProject.project.allConfigurations());
          current.project.prepareConfigurationsToAdd(toAdd);
        }
        if (pendingProject.loadMode.isNegative()) {
          for (final Configuration configuration : pendingProject.configurations) {
            // Each configuration to remove must exist in the current project by instance id. The
            // loader is called only after the loop, so one missing id throws IllegalStateException
            // before anything is loaded.
            if (!current.getConfiguration(configuration.instanceId()).isPresent()) {
              throw new IllegalStateException(
                "The configuration to remove is not in the current project"
              );
            }
            toRemove.add(configuration.copy());
          }
        }
        newState.project.addConfigurations(toAdd);
        newState.configurations.addAll(toRemove);
        // The pending environment is copied into the new state, which is then marked as not fresh
        // and given the pending load mode before it goes to the loader.
        pendingProject.project.environment().copyIn(newState.project.environment());
        newState.isFresh = false;
        newState.loadMode = pendingProject.loadMode;
        loader.loadProjectState(newState);
      }
    } else {
      this.loader.loadProjectState(pendingProject);
    }
  }

  @Override
  public void loadProject(final Project project) {
    final ConfiguratorModel loader = this.loader;
    // Always a clean load: the current state is duplicated, reset and filled from the project
    // under CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS. No item limit is checked here, unlike
    // loadState and addConfigurations.
    final ProjectState newState = this.state.currentState.duplicate();
    newState.reset();
    newState.copyFrom(project);
    newState.loadMode =
      ProjectState.LoadMode.CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS;
    loader.loadProjectState(newState);
  }

  public void addConfigurations(
    final List<Configuration> configurations
  ) {
    final int currentItems =
      this.state.currentState.project.basicConfigurations().size();
    // Rooms do not count toward the limit: for three configurations of which one is a room,
    // pendingItems ends at 2. The maximum dialog opens instead of loading when current basic
    // configurations plus that count exceed getMaxRecentItems.
    int pendingItems = 0;
    for (final Configuration configuration : configurations)
      pendingItems = (configuration.isRoom() ? 0 : 1) + pendingItems;
    if (
      currentItems + pendingItems >
      AppController.getSettings().getMaxRecentItems()
    ) this.dialogs.startMaximumConfigReached(); else {
      final ConfiguratorModel loader = this.loader;
      final ProjectState current = this.state.currentState;
      final ProjectState newState = current.duplicate();
      newState.reset();
      // The caller's list is prepared against the current project and then added to the new
      // project, so the new state receives those same configuration objects under
      // ADD_CONFIGURATIONS.
      current.project.prepareConfigurationsToAdd(configurations);
      newState.project.addConfigurations(configurations);

      newState.isFresh = false;
      newState.loadMode = ProjectState.LoadMode.ADD_CONFIGURATIONS;

      loader.loadProjectState(newState);
    }
  }

  private void removeConfigurations(final List<Long> configurationsToRemove) {
    final ConfiguratorModel loader = this.loader;
    final ProjectState current = this.state.currentState;
    // An empty list throws at once and an unknown id throws inside the loop. The pending state is
    // a duplicate whose project is cleared, so it carries only the configurations to remove, under
    // REMOVE_CONFIGURATIONS.
    if (configurationsToRemove.isEmpty()) throw new IllegalArgumentException(
      "You must at least specify one configuration id to remove !"
    );
    final ProjectState pending = current.duplicate();
    pending.project.clear();
    pending.isFresh = false;
    for (final Long configToRemoveId : configurationsToRemove) {
      final Optional config = current.getConfiguration(
        configToRemoveId.longValue()
      );
      if (!config.isPresent()) throw new IllegalStateException(
        "The configuration to remove is not in the current project"
      );
      ((List) pending.configurations).add(config.get());
    }
    pending.loadMode = ProjectState.LoadMode.REMOVE_CONFIGURATIONS;
    loader.loadProjectState(pending);
  }

  public void addItem(
    final long id,
    final PartChooserItem item,
    final List<Long> originalMove,
    final List<PartInstance> originalChildren
  ) {
    final Optional<Configuration> configuration = this.state.currentState.getConfiguration(
      id
    );
    // An id matching no configuration is ignored; a matching one is handled by item type, and any
    // type other than THEME_ITEM or PART_ITEM throws IllegalArgumentException.
    if (configuration.isPresent()) {
      switch (item.type()) {
        case THEME_ITEM:
          {
            // The last fully loaded theme is captured as a PartChooserItem before the new theme is
            // loaded into the configuration. If there was one, the single callback is a
            // DelayedTaskRunnable built with it; otherwise it is a ModelLoadTask on the change.
            final Optional<Theme> lastLoadedTheme = configuration
              .get()
              .themeInstance()
              .lastFullyLoadedTheme();
            final Optional currentTheme;
            if (lastLoadedTheme.isPresent()) currentTheme =
              Optional.of(new PartChooserItem(0, lastLoadedTheme.get())); else currentTheme = Optional.absent();

            configuration
              .get()
              .themeInstance()
              .loadFrom(item.theme());
            final ConfiguratorModel loader = this.loader;
            final Optional selectedItem = Optional.of(item);
            // This change is built with loader.presenter, which restoreState set to this
            // presenter; the PART_ITEM branch passes this directly.
            final PartAddition change = new PartAddition(loader.presenter, id);
            change.callbacks = new Runnable[1];
            if (currentTheme.isPresent()) {
              change.callbacks[0] = DelayedTaskRunnable.create(loader, id, currentTheme);
            } else {
              change.callbacks[0] = ModelLoadTask.create(change);
            }
            change.part = Optional.absent();
            change.partChooserItem = selectedItem;
            final ShadeLoader shadeLoader = DataLayerFactory.shades();
            final Configuration original = change.original;
            // The shades are emitted on the io scheduler and cached, so several subscribers inside
            // the loader share one loading instead of each starting another.
            loader.addPart(
              change,
              io.reactivex.Flowable
                .<FurniturePart>create(emitter -> ShadeLoader.emitAllShades(shadeLoader, original, emitter), io.reactivex.BackpressureStrategy.BUFFER)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .cache(),
              Collections.emptyList()
            );
            break;
          }
        case PART_ITEM:
          {
            // A part change has no callbacks. Accessories and shades are stored in the displayed
            // copy before their models are loaded; any other part type is loaded as the single
            // model.
            final PartAddition change = new PartAddition(this, id);
            change.callbacks = new Runnable[0];
            change.partChooserItem = Optional.of(item);
            change.part = Optional.of(item.part());
            final ConfiguratorModel loader = this.loader;
            final FurniturePart part = change.part.get();
            io.reactivex.Flowable models = io.reactivex.Flowable.just(part);
            final ModelType type = part.partType();
            switch (type) {
              case accessory:
                change.copy.storeDisplayedAccessory((Accessory) change.part.get());
                break;
              case shade:
                change.copy.storeDisplayedShade((Shade) change.part.get());
                break;
              default:
                break;
            }
            // The model flow starts with the part itself; for accessories and shades, concatWith
            // appends the extra models so they follow the part. The related-accessory query runs
            // on the io scheduler and is cached.
            switch (type) {
              case accessory:
              case shade:
                {
                  final AccessoryLoader partRepository = DataLayerFactory.accessories();
                  final Configuration original = change.original;
                  final Configuration displayed = change.copy;
                  models = models.concatWith(
                    io.reactivex.Flowable
                      .create(
                        emitter -> {
                          // An accessory brings the accessories related to it; a shade brings
                          // no other model.
                          if (part instanceof Accessory) {
                            for (final Accessory related : partRepository.loadRelatedAccessories(
                                original, displayed, (Accessory) part, originalMove)) {
                              emitter.onNext(related);
                            }
                          }
                          emitter.onComplete();
                        },
                        io.reactivex.BackpressureStrategy.BUFFER
                      )
                      .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                      .cache()
                  );
                  break;
                }
              default:
                break;
            }
            loader.addPart(change, models, originalChildren);
            break;
          }
        default:
          throw new IllegalArgumentException(
            "Unsupported item type : " + item.type()
          );
      }
    }
  }

  /**
   * Runs every registered Executable; RESET calls this in camera modes before stopping rendering.
   */
  @Override
  public void execute() {
    for (final Executable executable : this.listeners.executables) executable.execute();
  }

  /**
   * A switch skips selectAccessory, and next is called only for an accessory with shades during a
   * replace or a switch. For example, a plain add of such an accessory only selects it, while a
   * replace both selects it and calls next.
   */
  @Override
  public void addAccessory(
    final Accessory accessory,
    final boolean isSwitch,
    final boolean isReplace
  ) {
    if (!isSwitch) for (final AccessoryListener listener : this.listeners.accessoryListeners) listener.selectAccessory(
      accessory
    );
    if (
      accessory.hasShades() &&
      (isReplace || isSwitch)
    ) for (final AccessoryListener listener : this.listeners.accessoryListeners) listener.next();
  }

  /**
   * Handles an action of the user interface. Actions that are not fully
   * handled here are forwarded to the action listeners.
   */
  @Override
  public void onAction(final ActionListener.UiAction uiAction) {
    // Most cases return once handled. Only the eraser, exposure, line editor and white page groups
    // whose handler declines the action, PHOTO, and actions without a case fall through to the
    // action listeners at the end.
    switch (uiAction) {
      case ADD_FURNITURE:
        this.toolbox.toggleMode(Toolbox.ToolboxMode.CATALOG);
        return;
      // With the cart displayed, the cart recap is toggled; otherwise the toolbox is closed to
      // NO_TOOLBOX. PROJECT_TOP_PRICE behaves the same.
      case CART:
        if (DataLayerFactory.version().isCartDisplayed()) {
          this.toolbox.toggleMode(Toolbox.ToolboxMode.RECAP_CART);
          return;
        }
        this.toolbox.setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
        return;
      case DIRECT_SEND:
        this.toolbox.toggleMode(Toolbox.ToolboxMode.RECAP_DIRECT_SEND);
        return;
      case ADD_TO_CART:
      case DIRECT_SEND_BUTTON_MAIN:
      case DIRECT_SEND_BUTTON_SECONDARY:
        // The recap receives the project photo with this action as its origin.
        this.screenshot.export(Screenshots.ScreenshotType.PROJECT, uiAction, null);
        return;
      case DRAWING_BEGIN:
        {
          // Needs a base capture with a photo to display: the mode switches to MASK_EDITOR before
          // the photo and any saved mask string go to the engine. A capture without a photo is
          // reported as an error, and no capture does nothing.
          final Optional<? extends BaseCapture> capture = this.state.currentState.project
            .environment()
            .currentBaseCapture();
          if (capture.isPresent()) {
            final Optional<String> path = capture
              .isPresent()
              ? capture
                .get()
                .photoToDisplay()
              : Optional.absent();
            if (path.isPresent()) {
              this.setMode(Mode3d.MASK_EDITOR);

              final Optional<String> mask = capture
                .get()
                .mask()
                .maskAsString;
              EngineCommands.addImage(
                new Pixmap(new FileHandle(path.get())),
                mask.orNull()
              );
              return;
            }
            AppController
              .getSettings()
              .onReport(
                ReportBuilder
                  .error(new NullPointerException("Capture photo is null"))
                  .report
              );
          }
          return;
        }
      case DRAWING_CLEAR:
        EngineCommands.clearDrawing();
        return;
      case DRAWING_REDO:
        EngineCommands.redoDrawing();
        return;
      case DRAWING_UNDO:
        EngineCommands.undoDrawing();
        return;
      case DRAWING_VALIDATE:
        this.captureHandlers.enableRendering();
        return;
      case EMPTY_CLICK:
        this.toolbox.dismissIfOpen();
        return;
      case ERASER_FIX_APPLY:
      case ERASER_FIX_BEGIN:
      case ERASER_FIX_CANCEL:
      case ERASER_FIX_RESET:
      case ERASER_FIX_VALIDATE:
        if (this.captureHandlers.eraserFix.handleEvent(uiAction)) return;
        break;
      case EXPOSURE_FIX_APPLY:
      case EXPOSURE_FIX_BEGIN:
      case EXPOSURE_FIX_BEGIN_INIT:
      case EXPOSURE_FIX_CANCEL:
      case EXPOSURE_FIX_RESET:
      case EXPOSURE_FIX_VALIDATE:
        if (this.captureHandlers.exposureFix.handleEvent(uiAction)) return;
        break;
      case LINE_EDITOR_BEGIN:
      case LINE_EDITOR_CLEAR:
      case LINE_EDITOR_VALIDATE_RESULT:
        if (this.captureHandlers.lineEditor.handleEvent(uiAction)) return;
        break;
      // A screenshot is exported only when screenshots are enabled; in both cases the action still
      // reaches the action listeners.
      case PHOTO:
        if (AppController.getSettings().isScreenshotEnabled()) this.screenshot.export(
            Screenshots.ScreenshotType.SCREENSHOT,
            uiAction,
            null
          );
        break;
      // The recap shown depends on the settings: the cart when displayed, else direct send when
      // enabled, else the recap alone.
      case PROJECT_TOP_CURRENT_SELECTION:
        if (DataLayerFactory.version().isCartDisplayed()) {
          this.toolbox.toggleMode(Toolbox.ToolboxMode.RECAP_CART);
          return;
        }
        if (
          AppController
            .getSettings()
            .getBooleanSetting(AppSettings.BooleanSetting.ENABLE_DIRECT_SEND)
        ) {
          this.toolbox.toggleMode(Toolbox.ToolboxMode.RECAP_DIRECT_SEND);
          return;
        }
        this.toolbox.toggleMode(Toolbox.ToolboxMode.RECAP_ONLY);
        return;
      case PROJECT_TOP_MULTISELECTION:
        this.toolbox.multiSelectionEnabled = !this.toolbox.multiSelectionEnabled;
        this.toolbox.refreshMultiSelection();
        return;
      case PROJECT_TOP_PRICE:
        if (DataLayerFactory.version().isCartDisplayed()) {
          this.toolbox.toggleMode(Toolbox.ToolboxMode.RECAP_CART);
          return;
        }
        this.toolbox.setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
        return;
      case POIC:
        this.toolbox.setDisplayed(!this.toolbox.displayed, true);
        return;
      case POII:
        this.toolbox.setRoomVisible(!this.toolbox.roomVisible, true);
        return;
      case PROCESSING_STOPPED:
        // Only WHITEPAGE_EDITOR clears the white page when processing stops.
        if (this.state.mode == Mode3d.WHITEPAGE_EDITOR) this.captureHandlers.whitePage
          .clear();
        return;
      case PROJECT_CREATE:
        // In camera modes this takes a capture rather than editing the project, and only with user
        // captures enabled, inactive handlers and no active dialog. The state moves from
        // NO_CURRENT_CAPTURE to WAITING_FOR_RESULT and the capture dialog opens before
        // takeCapture, so a second tap while waiting starts nothing but still updates listeners.
        if (this.state.mode.useCamera()) {
          if (DataLayerFactory.version().loadVersion().enableUserCaptures) {
            final DefaultCaptureManager captureHandlers = this.captureHandlers;
            if (
              !captureHandlers.active &&
              !captureHandlers.context.dialogs.isActive()
            ) {
              if (
                captureHandlers.state.equals(
                  CaptureManager.CaptureState.NO_CURRENT_CAPTURE
                )
              ) {
                captureHandlers.state =
                  CaptureManager.CaptureState.WAITING_FOR_RESULT;
                captureHandlers.context.dialogs.startState(
                  LoadingStateTracker.LoadingState.CAPTURE,
                  Optional.absent()
                );
                EngineCommands.takeCapture(
                  error -> DefaultCaptureManager.onCaptureFailure(captureHandlers, error)
                );
              }
              captureHandlers.updateListeners();
              return;
            }
          }
          return;
        }
        // Outside camera modes, project edition opens only when projects are displayed.
        if (DataLayerFactory.version().areProjectsDisplayed()) this.toolbox.setMode(
            Toolbox.ToolboxMode.PROJECT_EDITION
          );
        return;
      case PROJECT_EDIT:
        // Editing needs a saved project and a mode that displays a capture or a room
        // configuration; PROJECT_TOP_LABEL uses the same mode test but checks that projects are
        // displayed instead of saved.
        if (
          this.state.currentState.isSaved() &&
          (this.state.mode.displayCapture() ||
            this.state.mode.displayRoomConfiguration())
        ) this.toolbox.setMode(
            Toolbox.ToolboxMode.PROJECT_EDITION
          );
        return;
      case PROJECT_TOP_LABEL:
        if (
          DataLayerFactory.version().areProjectsDisplayed() &&
          (this.state.mode.displayCapture() ||
            this.state.mode.displayRoomConfiguration())
        ) this.toolbox.setMode(
            Toolbox.ToolboxMode.PROJECT_EDITION
          );
        return;
      case REMOVE_FURNITURE:
        {
          // The selected ids are copied first, and an empty selection does nothing, since
          // removeConfigurations throws on an empty list.
          final List toRemove = Lists.newArrayList(
            this.state.currentState.configurationIds
          );
          if (!toRemove.isEmpty()) this.removeConfigurations(toRemove);
          return;
        }
      case REPLACE_FURNITURE:
        this.toolbox.toggleMode(Toolbox.ToolboxMode.CATALOG_REPLACE);
        return;
      case RESET:
        // In VERTICALITY the camera is reset. Elsewhere, with an engine available, camera modes
        // first run every Executable and rendering then stops in any mode.
        if (this.state.mode == Mode3d.VERTICALITY) {
          this.captureHandlers.resetCamera();
          return;
        }
        if (EngineCommands.isAvailable()) {
          if (this.state.mode.useCamera()) this.execute();
          EngineCommands.stopRendering();
        }
        return;
      case SETTINGS:
        this.toolbox.toggleMode(Toolbox.ToolboxMode.SETTINGS);
        return;
      case SCREENSHOTATOR_TOOLS_OPENING:
        this.toolbox.toggleMode(Toolbox.ToolboxMode.SCREENSHOTATOR_TOOLS);
        return;
      case SCREENSHOTATOR_REPORT_ECOLIX_ALL:
        // Report scripts run only when reports and debug mode are both enabled. The furniture
        // callable runs on the io scheduler and its result is turned into HTML before being saved,
        // with currentScript set before the work starts.
        if (
          AppController.getSettings().isReportEnabled() &&
          AppController.getSettings().isDebugMode()
        ) {
          final ScriptRunner reports = this.reports;
          // currentScript allows one script at a time. Another request while one runs is ignored.
          if (!reports.currentScript.isPresent()) {
            reports.currentScript = Optional.of(ScriptRunner.ScreenshotScript.REPORT_ECOLIX_ALL);
            reports.controller.dialogs.startProcessing(false);
            try {
              reports.disposables.replace(
                ScriptRunner.ExecutionMode.SCRIPT,
                Single
                  .fromCallable(FurnitureCallable.create(DataLayerFactory.furnitures())::call)
                  .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                  .map(HtmlReportFunction.instance())
                  .subscribe(
                    report -> ScriptRunner.saveEcolixReport(reports, (String) report),
                    error -> ScriptRunner.onEcolixReportFailed(reports, (Throwable) error)
                  )
              );
              return;
            } catch (final Exception e) {
              // If storing the subscription throws, the processing dialog opened just above is
              // ended before the exception is rethrown, so it does not stay open.
              reports.controller.dialogs.endState(LoadingStateTracker.LoadingState.PROCESSING);
              throw e;
            }
          }
        }
        return;
      case SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL:
        // The four possibility reports differ only in the scope passed to generateReport, under
        // the same report and debug checks.
        if (
          AppController.getSettings().isReportEnabled() &&
          AppController.getSettings().isDebugMode()
        ) this.reports.generateReport(ScriptRunner.ReportScope.ALL_FURNITURES);
        return;
      case SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL_DETAILED:
        if (
          AppController.getSettings().isReportEnabled() &&
          AppController.getSettings().isDebugMode()
        ) this.reports.generateReport(
            ScriptRunner.ReportScope.ALL_FURNITURES_DETAILED
          );
        return;
      case SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT:
        if (
          AppController.getSettings().isReportEnabled() &&
          AppController.getSettings().isDebugMode()
        ) this.reports.generateReport(
            ScriptRunner.ReportScope.CURRENT_FURNITURE
          );
        return;
      case SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT_DETAILED:
        if (
          AppController.getSettings().isReportEnabled() &&
          AppController.getSettings().isDebugMode()
        ) this.reports.generateReport(
            ScriptRunner.ReportScope.CURRENT_FURNITURE_DETAILED
          );
        return;
      case SCREENSHOTATOR_EXPORT_BLENDER:
        if (
          AppController.getSettings().isReportEnabled() &&
          AppController.getSettings().isDebugMode()
        ) {
          // Needs one resolved configuration; without it currentScript stays absent and nothing
          // starts. The Completable has no subscribeOn, so the export runs on the calling thread
          // when subscribed.
          final ScriptRunner reports = this.reports;
          if (!reports.currentScript.isPresent()) {
            final Optional<Configuration> selected = reports.controller.state.currentState.resolveSingleConfiguration();
            if (selected.isPresent()) {
              reports.currentScript = Optional.of(ScriptRunner.ScreenshotScript.EXPORT_CONFIG_CURRENT);
              final Configuration current = selected.get();
              reports.disposables.replace(
                ScriptRunner.ExecutionMode.SCRIPT,
                io.reactivex.Completable
                  .fromAction((io.reactivex.functions.Action) () -> ScriptRunner.exportConfiguration(reports, current))
                  .subscribe(() -> ScriptRunner.onConfigurationExported(reports), error -> reports.handleError(error))
              );
            }
            return;
          }
        }
        return;
      case SCREENSHOTATOR_EXPORT_JSON:
        if (
          AppController.getSettings().isExportEnabled() &&
          AppController.getSettings().isDebugMode()
        ) {
          // Gated by isExportEnabled rather than isReportEnabled. project.copy() is taken when the
          // action is handled and carried by Single.just, so saveProject runs in doOnSuccess at
          // subscription, with SaveErrorHandler receiving failures.
          final ScriptRunner reports = this.reports;
          if (!reports.currentScript.isPresent()) {
            reports.currentScript = Optional.of(ScriptRunner.ScreenshotScript.SAVE_PROJECT_CURRENT);
            final Project project = reports.controller.state.currentState.project.copy();
            reports.disposables.replace(
              ScriptRunner.ExecutionMode.SCRIPT,
              Single
                .just(project)
                .doOnSuccess(saved -> ScriptRunner.saveProject(reports, (Project) saved))
                .subscribe(saved -> { }, SaveErrorHandler.instance())
            );
            return;
          }
        }
        return;
      case SCREENSHOTATOR_SCREENSHOTS_FURNITURES:
        if (
          AppController.getSettings().isScreenshotEnabled() &&
          AppController.getSettings().isDebugMode()
        ) {
          // The queue is cleared and the view angle applied, then displayable furniture streams
          // in; each one is passed with the set of existing screenshot ids to
          // queueFurnitureWithoutScreenshot, and loading starts from the queue when the stream
          // completes.
          final ScriptRunner reports = this.reports;
          if (!reports.currentScript.isPresent()) {
            reports.furnituresToLoad.clear();
            reports.applyScreenshotViewAngle();
            reports.currentScript = Optional.of(ScriptRunner.ScreenshotScript.SCREENSHOT_FURNITURES_ALL);
            final Set existing = ScriptRunner.screenshotIdsIn(Optional.absent());
            reports.disposables.replace(
              ScriptRunner.ExecutionMode.SCRIPT,
              DataLayerFactory.furnitures().displayableFurnitures()
                .subscribe(
                  furniture -> ScriptRunner.queueFurnitureWithoutScreenshot(reports, existing, (Furniture) furniture),
                  error -> reports.handleError(error),
                  () -> reports.loadNextFurniture()
                )
            );
            return;
          }
        }
        return;
      case SCREENSHOTATOR_SCREENSHOTS_CURRENT_FURNITURE:
        if (
          AppController.getSettings().isScreenshotEnabled() &&
          AppController.getSettings().isDebugMode()
        ) {
          // currentScript is set before the selection check, so without a single selected
          // configuration handleError receives the failure while the script is already marked.
          final ScriptRunner reports = this.reports;
          if (!reports.currentScript.isPresent()) {
            reports.furnituresToLoad.clear();
            reports.applyScreenshotViewAngle();
            reports.currentScript = Optional.of(ScriptRunner.ScreenshotScript.SCREENSHOT_FURNITURE_CURRENT);
            final Optional selected = reports.controller.state.currentState.resolveSingleConfiguration();
            if (selected.isPresent()) {
              reports.furnituresToLoad.add(((Configuration) selected.get()).furniture());
              reports.loadNextFurniture();
              return;
            }
            reports.handleError(
              new IllegalStateException("Cannot take a screenshot : no selected furniture")
            );
            return;
          }
        }
        return;
      case SCREENSHOTATOR_SCREENSHOTS_THEMES:
        if (
          AppController.getSettings().isScreenshotEnabled() &&
          AppController.getSettings().isDebugMode()
        ) {
          // Both an idle runner and a single configuration are required before anything changes;
          // that configuration's themes stream with both filters absent, and theme loading begins
          // when the stream completes.
          final ScriptRunner reports = this.reports;
          if (
            !reports.currentScript.isPresent() &&
            reports.controller.state.currentState.resolveSingleConfiguration().isPresent()
          ) {
            reports.themesToLoad.clear();
            reports.applyScreenshotViewAngle();
            reports.currentScript = Optional.of(ScriptRunner.ScreenshotScript.SCREENSHOT_THEMES_ALL);
            final Set existing = ScriptRunner.screenshotIdsIn(Optional.absent());
            reports.disposables.replace(
              ScriptRunner.ExecutionMode.SCRIPT,
              DataLayerFactory
                .dressingThemes()
                .observeThemes(
                  (Configuration) reports.controller.state.currentState.resolveSingleConfiguration().get(),
                  Optional.absent(),
                  Optional.absent()
                )
                .subscribe(
                  theme -> ScriptRunner.queueThemeWithoutScreenshot(reports, existing, (Theme) theme),
                  error -> reports.handleError(error),
                  () -> reports.loadNextTheme()
                )
            );
            return;
          }
        }
        return;
      case SCREENSHOTATOR_SCREENSHOTS_THEMES_ALL_FURNITURES:
        if (
          AppController.getSettings().isScreenshotEnabled() &&
          AppController.getSettings().isDebugMode()
        ) {
          // Only furniture passing HasDressingPredicate is registered. Missing themes are
          // collected for all of them at once, with errors not delayed and no concurrency limit,
          // and loading themes on furniture begins after every collection completes.
          final ScriptRunner reports = this.reports;
          if (!reports.currentScript.isPresent()) {
            reports.themesByFurniture.clear();
            reports.furnituresToLoad.clear();
            reports.applyScreenshotViewAngle();
            reports.currentScript = Optional.of(ScriptRunner.ScreenshotScript.SCREENSHOT_FURNITURE_THEME_ALL);
            ScriptRunner.screenshotIdsIn(Optional.absent());
            reports.disposables.replace(
              ScriptRunner.ExecutionMode.SCRIPT,
              DataLayerFactory.furnitures().displayableFurnitures()
                .filter(HasDressingPredicate.instance())
                .map(furniture -> ScriptRunner.registerFurniture(reports, (Furniture) furniture))
                .flatMapCompletable(
                  furniture -> ScriptRunner.collectMissingThemes(reports, (Furniture) furniture),
                  false,
                  Integer.MAX_VALUE
                )
                .subscribe(() -> reports.loadNextThemeOnFurniture(), error -> reports.handleError(error))
            );
            return;
          }
        }
        return;
      case SWITCH_3D:
        // FREEZE goes to AR when available, else VIEWER; VIEWER goes to AR without that check; any
        // other mode returns to VIEWER.
        switch (this.state.mode) {
          case FREEZE:
            if (
              AppController.getSettings().isArAvailable()
            ) {
              this.setMode(Mode3d.AR);
              return;
            }
            this.setMode(Mode3d.VIEWER);
            return;
          case VIEWER:
            this.setMode(Mode3d.AR);
            return;
          default:
            this.setMode(Mode3d.VIEWER);
            return;
        }
      case THEMES:
        this.toolbox.toggleMode(Toolbox.ToolboxMode.THEMES);
        return;
      case VERTICALITY_BEGIN:
        // Verticality can only begin from FREEZE.
        if (
          this.state.mode == Mode3d.FREEZE
        ) this.setMode(Mode3d.VERTICALITY);
        return;
      case VERTICALITY_VALIDATE:
        this.captureHandlers.disableRendering();
        return;
      case WEB:
        {
          // A user-visible warning is reported only when one configuration resolves, its furniture
          // has a URL, and isFeatureEnabled returns false for that URL string; in every other case
          // the action just returns.
          final Optional configuration = this.state.currentState.resolveSingleConfiguration();
          if (
            configuration.isPresent() &&
            ((Configuration) configuration.get()).furniture() != null &&
            ((Configuration) configuration.get())
              .furniture()
              .url()
              .isPresent() &&
            !AppController
              .getSettings()
              .isFeatureEnabled(
                (String) ((Configuration) configuration.get()).furniture().url().get()
              )
          ) AppController
            .getSettings()
            .onReport(
              ReportBuilder
                .warning(
                  new IllegalArgumentException(
                    "This furniture does not have a web link"
                  )
                )
                .visibleToUser()
                .withMessage(
                  Model.instance().text(Strings.ERROR_WEB_LINK_MISSING)
                )
                .withProject(this.state.currentState.project)
                .report
            );
          return;
        }
      case WHITEPAGE_TAKE_PHOTO:
      case WHITEPAGE_OPEN_CAMERA:
      case WHITEPAGE_CANCEL:
      case WHITEPAGE_VALIDATE:
      case WHITEPAGE_BEGIN:
        if (this.captureHandlers.whitePage.handleEvent(uiAction)) return;
        break;
      default:
        break;
    }
    for (final ActionListener listener : listeners.actionListeners) listener.onAction(uiAction);
  }

  private void applyRenderingOptions() {
    // Does nothing without an engine. reset, save and close push camera speed, zoom scale and
    // auto-rotation speed; then the selection style and highlight are set, followed by the
    // remaining camera, physics and feature values, and refreshScene finally notifies every
    // refresh listener.
    if (EngineCommands.isAvailable()) {
      reset();
      save();
      close();

      if (EngineCommands.isAvailable()) EngineCommands.setStyle(
        AppController.getSettings().getSelectionColor()
      );
      applyHighlight();

      if (EngineCommands.isAvailable()) EngineCommands.setHighlightColor(
        AppController.getSettings().getHighlightColor()
      );

      EngineCommands.setCameraSpeed(
        AppController.getSettings().getLineWidth()
      );
      EngineCommands.setSpeed(
        AppController.getSettings().getCameraSpeed()
      );
      EngineCommands.setAutoRotationSpeed(
        AppController.getSettings().getRotationSpeed()
      );
      // When the licence disables physics, the engine receives SnapMode.DISABLED whatever
      // the user's physics level is.
      final int physicsLevel = DataLayerFactory
          .version()
          .loadVersion()
          .enablePhysics
        ? AppController.getSettings().getPhysicsLevel()
        : SnapMode.DISABLED;
      EngineCommands.setIndex(
        error ->
          AppController
            .getSettings()
            .onReport(ReportBuilder.error(error).report),
        physicsLevel
      );
      // The multiple-furniture and POI hiding flags come from the loaded version, not from user
      // settings.
      EngineCommands.setMultiple(
        error ->
          AppController
            .getSettings()
            .onReport(ReportBuilder.error(error).report),
        DataLayerFactory
          .version()
          .loadVersion()
          .enableMultimeuble
      );
      EngineCommands.setPoiHiding(
        error ->
          AppController
            .getSettings()
            .onReport(
              ReportBuilder
                .error(error)
                .withProject(state.currentState.project)
                .report
            ),
        DataLayerFactory
          .version()
          .loadVersion()
          .enablePoiHiding
      );
      // The numeric setting is converted with floatValue before being sent, and errors are
      // reported with the current project.
      EngineCommands.setCameraInitialPositionFactor(
        error ->
          AppController
            .getSettings()
            .onReport(
              ReportBuilder
                .error(error)
                .withProject(state.currentState.project)
                .report
            ),
        AppController
          .getSettings()
          .getNumericSetting(
            AppSettings.NumericSetting.CAMERA_INITIAL_POSITION_FACTOR
          )
          .floatValue()
      );
      refreshScene();
    }
  }

  /**
   * Each of reset, save and close checks engine availability itself, so each is safe to call alone
   * outside applyRenderingOptions.
   */
  @Override
  public void reset() {
    if (EngineCommands.isAvailable()) EngineCommands.setSpeed(
      AppController.getSettings().getCameraSpeed()
    );
  }

  @Override
  public void save() {
    if (EngineCommands.isAvailable()) EngineCommands.setScale(
      AppController.getSettings().getZoomSpeed()
    );
  }

  @Override
  public void close() {
    if (EngineCommands.isAvailable()) EngineCommands.setAutoRotationSpeed(
      AppController.getSettings().getRotationSpeed()
    );
  }

  /**
   * Apply the highlight to selection based on user settings.
   */
  @Override
  public void applyHighlight() {
    if (EngineCommands.isAvailable()) {
      // highQualityMode needs a camera mode with antialiasing enabled. The first flag is on when
      // either highQualityMode or the advanced selection effect is set, the second only with
      // highQualityMode; for example, viewer mode with advanced selection gives true and false.
      final boolean highQualityMode =
        this.state.mode.useCamera() &&
        AppController
          .getSettings()
          .getBooleanSetting(AppSettings.BooleanSetting.ENABLE_ANTIALIAS);
      final boolean advancedSelection = AppController
        .getSettings()
        .getBooleanSetting(
          AppSettings.BooleanSetting.ENABLE_ADVANCED_SELECTION_EFFECT
        );

      EngineCommands.setAntialiasing(
        error ->
          AppController
            .getSettings()
            .onReport(ReportBuilder.error(error).report),
        highQualityMode || advancedSelection,
        highQualityMode,
        FilterShader.Preset.DEFAULT
      );
    }
  }

  /**
   * Same effect as refreshScene: every refresh listener is notified.
   */
  @Override
  public void refresh() {
    refreshScene();
  }

  /**
   * Notifies every refresh listener.
   */
  @Override
  public void refreshScene() {
    for (final RefreshListener refreshListener : this.listeners.refreshListeners) refreshListener.refresh();
  }
}
