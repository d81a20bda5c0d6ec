/*
 * Drives the configurator's loading workflow. A whole project state or a single part change is
 * turned into scene changes built off the caller's thread, and those changes are handed to the 3D
 * engine through EngineCommands. Progress is tracked in two fields: `state` for the configurator
 * and `loadState` for the engine. Project loads run loadProjectState, then the MODELS
 * subscription, then either WAITING_FOR_3D or loadIn3d, which applies the capture camera, removals
 * and additions and ends in finishLoading. Part additions and removals are serialized through
 * pendingTasks, where enqueue subscribes only the head task and subscribe starts the next one when
 * a task ends or is disposed.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.common.function.TargetReader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.exception.CauseException;
import com.talrerel.osmose.core.listener.AccessoryListener;
import com.talrerel.osmose.core.loader.ModelConverter;
import com.talrerel.osmose.core.loader.PartLoader;
import com.talrerel.osmose.core.loader.RetryHandler;
import com.talrerel.osmose.core.scene.changes.PartAddition;
import com.talrerel.osmose.core.scene.changes.PartRemoval;
import com.talrerel.osmose.core.scene.changes.SceneChanges;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.cache.SceneController;
import com.talrerel.osmose.core.cache.SceneController.PartAction;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loaders.AccessoryLoader;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.functions.Callback;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;
import com.talrerel.osmose.core.util.functions.Function2;
import com.talrerel.osmose.core.util.callback.ListCallback;
import com.talrerel.osmose.core.util.functions.Producer;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.Capture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CaptureCameraData;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.FurnitureNoRoomException;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Loads project states and parts into the 3D engine and tracks the loading state.
 */
public final class ConfiguratorModel {
  /**
   * Engine readiness for the current 3D mode: finishLoading3dMode moves it to LOADED, and
   * setMode3d puts it back to NOT_LOADED. The MODELS subscription in loadProjectState reads it to
   * choose between waiting and loading into the engine at once.
   */
  public enum ModelLoadState { NOT_LOADED, LOADED }

  /**
   * Each value records whether an operation is in progress, and only ABSENT and DISPLAYED count as
   * idle. Project loads pass through LOADING_DATA, WAITING_FOR_3D and LOADING_IN_3D, while part
   * edits use LOADING_PART_DATA and LOADING_PARTS_IN_3D. updateLoadingState brings either kind
   * back to DISPLAYED once no part events remain.
   */
  public enum ConfiguratorState {
    ABSENT(false),
    LOADING_DATA(true),
    WAITING_FOR_3D(true),
    LOADING_IN_3D(true),
    DISPLAYED(false),
    LOADING_PART_DATA(true),
    LOADING_PARTS_IN_3D(true);

    private final boolean isOperationInProgress;

    ConfiguratorState(final boolean isOperationInProgress) {
      this.isOperationInProgress = isOperationInProgress;
    }

    public final boolean isOperationInProgress() {
      return isOperationInProgress;
    }
  }

  /**
   * Keys for presenter.subscriptions: MODELS holds the whole-project scene build started by
   * loadProjectState, and PARTS holds the part task that is currently running. cancel disposes
   * both keys.
   */
  public enum CacheKind { MODELS, PARTS }

  /**
   * Associated presenter.
   */
  public ProjectPresenter presenter;

  /**
   * Loading operation state.
   */
  public ConfiguratorState state = ConfiguratorState.ABSENT;
  /**
   * Queued loading tasks with their disposal callbacks, run one at a time.
   */
  final ConcurrentLinkedQueue<Pair<Single, Runnable>> pendingTasks =
      new ConcurrentLinkedQueue<>();
  /**
   * 3D mode loading state.
   */
  public ModelLoadState loadState = ModelLoadState.NOT_LOADED;

  /**
   * Count number of loading 3D loading states before refreshing loading state.
   */
  public int depth;

  /**
   * Guards callbacks and error paths that can run after the public presenter field has been set to
   * null.
   */
  private boolean hasPresenter() { return presenter != null; }

  /**
   * If the engine was not yet marked loaded, the pending completion is run first, so a state left
   * in WAITING_FOR_3D is pushed into loadIn3d rather than left waiting. The engine is then marked
   * unloaded for the new mode.
   */
  public final void setMode3d(final Mode3d mode) {
    if (!loadState.equals(ModelLoadState.LOADED)) {
      finishLoading3dMode();
    }
    // The next finishLoading3dMode call flips this back to LOADED. A call made while LOADED is
    // reported as an error, but the rest of that method still runs.
    loadState = ModelLoadState.NOT_LOADED;
    // The dialog is given no cancel callback here. loadProjectState, by contrast, passes reset as
    // its callback.
    presenter.dialogs.startLoading(mode, Optional.absent());
  }

  /**
   * Called when 3D engine is loaded.
   */
  public final void finishLoading3dMode() {
    // State check (mandatory)
    switch (loadState) {
      // Expected path: this is the first completion since setMode3d or construction.
      case NOT_LOADED:
        loadState = ModelLoadState.LOADED;
        break;
      // A repeated completion with no setMode3d in between is reported. The state handling below
      // still runs.
      default:
        AppController.getSettings()
            .onReport(
                ReportBuilder.error(new IllegalStateException(
                          "ConfiguratorModel.onFinishLoading3DMode() called when 3D "
                          + "state = " + loadState.toString()))
                    .withConfigurationEntry(presenter.state.currentState)
                    .report);
        break;
    }
    // Treat state, and see if we need to handle loaded state.
    boolean shouldLoad;
    // Decides whether the room configuration must be synced with the current mode. During a
    // project load this is left to loadIn3d, whose removals and additions deal with the room.
    switch (state) {
      case ABSENT:
      case DISPLAYED:
        shouldLoad = true;
        break;
      case WAITING_FOR_3D:
        // Load pending state
        this.state = ConfiguratorState.LOADING_IN_3D;

        // The state is copied and then reset, so the pending state is consumed only once.
        // switchToMode3d inside loadIn3d may store a new pendingState, and the copy keeps that
        // from interfering.
        final ProjectState pending =
            presenter.state.pendingState.duplicate();
        presenter.state.pendingState.reset();
        loadIn3d(pending);

        shouldLoad = false;
        break;
      // Data is still downloading. When the MODELS subscription delivers, it sees loadState LOADED
      // and calls loadIn3d itself.
      case LOADING_DATA:
        shouldLoad = false;
        break;
      // LOADING_IN_3D and the part states end up here: they are reported and then treated as idle,
      // so the room sync below still runs.
      default:
        AppController.getSettings()
            .onReport(
                ReportBuilder.error(new IllegalStateException(
                          "ConfiguratorModel.onFinishLoading3DMode() called "
                          + "when model state = " + state.toString()))
                    .withConfigurationEntry(presenter.state.currentState)
                    .report);

        shouldLoad = true;
        break;
    }
    if (shouldLoad) {
      // Modes that show the room re-add a hidden room configuration as a copy through the
      // presenter. Other modes hide a visible room in the engine, and mark it hidden in the
      // project only when the engine reports completion.
      if (presenter.state.mode.displayRoomConfiguration()) {
        if (presenter.state.currentState.project.hasHiddenRoomConfiguration()) {
          final Configuration configuration =
              presenter.state.currentState.project.roomConfiguration(true).get().copy();
          presenter.addConfigurations(Lists.newArrayList(configuration));
        }
      } else {
        final Optional<Configuration> roomConfiguration =
            presenter.state.currentState.project.roomConfiguration(false);
        if (roomConfiguration.isPresent()) {
          ConfiguratorModel self = this;

          // On failure, handleRemoveError recomputes the loading state when depth is zero or less
          // and closes the dialogs.
          EngineCommands.showInstance(null, roomConfiguration.get().instanceId(), -1, false,
              () -> self.presenter.state.currentState.project.hideRoomConfiguration(),
              e -> self.handleRemoveError(e, self.presenter.state.currentState));
        }
      }
    }
    // Runs whichever branch was taken above, including when a project load was handed to loadIn3d.
    presenter.dialogs.resumeLoading();
  }

  /**
   * Cancel configurator loading, leaving its state as it is.
   */
  public final void cancel() {
    // Cancel pending operations
    //noinspection Convert2streamapi
    for (final Pair<Single, Runnable> p : pendingTasks) {
      // Each queued task's disposal callback is run, whether or not its Single was ever
      // subscribed. Only tasks given a non-null callback by enqueue have one.
      if (p.second != null) {
        p.second.run();
      }
    }
    // The queue is cleared before the PARTS subscription is disposed. The dispose hook's queue
    // removal then finds nothing, so no next task is started.
    pendingTasks.clear();

    // Dispose part cache and loaders.
    presenter.subscriptions.disposeFor(CacheKind.MODELS);
    presenter.subscriptions.disposeFor(CacheKind.PARTS);
    // Part caches and the shared part loader executor are reset after the subscriptions are gone.
    PartLoader.resetExecutor();
  }

  /**
   * Reset configurator state.
   */
  public final void reset() {
    // Order matters: queued and running tasks are dropped first, so no callback from them acts on
    // the cleared environment. loadState is left untouched, because it tracks the engine, not the
    // project.
    cancel();

    // Reset state
    presenter.state.clearEnvironment();
    // Drops any project that was parked for WAITING_FOR_3D, so a later finishLoading3dMode has
    // nothing to load.
    presenter.state.pendingState.reset();
    state = ConfiguratorState.ABSENT;
  }

  /**
   * Selects the given chooser item for a configuration, without instance lists.
   */
  static void selectChooserItem(final ConfiguratorModel model, final long configurationId,
      final Optional chooserItem) {
    // chooserItem must be present, because Guava Optional.get throws on an absent value. Both
    // instance lists are passed empty.
    model.presenter.addItem(configurationId, (PartChooserItem) chooserItem.get(),
        Collections.emptyList(), Collections.emptyList());
  }

  /**
   * Resets the theme of the configuration a part is added to.
   */
  static void resetTheme(final PartAddition addition) {
    // Only the theme instance of the configuration copy being edited is reset.
    addition.copy.themeInstance().reset(false);
  }

  /**
   * Unloads the parts found on the old instances and the accessories linked to the given part,
   * then emits true.
   */
  @SuppressWarnings("unchecked")
  static void replaceAccessories(final ConfiguratorModel model, final long configurationId,
      final FurniturePart part, final List oldInstances, final boolean silent, final SingleEmitter emitter) {
    // Every removal below is immediate, so all cache and 3D unload work starts synchronously
    // before true is emitted. Any exception, including one thrown by getRemovedParts, reaches the
    // emitter as onError.
    try {
      // Starting replacement: the accessory already displayed for the new part's relationship. If
      // there is none, the first displayed old part found in the loop takes its place.
      Optional<FurniturePart> replacement = model.presenter.state.findDisplayedPart(
          configurationId, part.relationship(), ModelType.accessory, false);
      // A one-element list holding the new part's compatibility target. It becomes the ids of
      // every removal made here, so accessory matching in getRemovedParts looks only at that
      // target.
      final ArrayList<Long> targetIds =
          Lists.newArrayList(new Long[] {Long.valueOf(part.relationship().compatibility().targetId)});
      // A set, so an old target shared by several instances is cleared only once. For example,
      // instances on targets 7, 7 and 9 leave {7, 9}.
      final Set<Long> clearedTargets = Sets.newHashSet();
      for (final PartInstance instance : (List<PartInstance>) oldInstances) {
        final Optional<FurniturePart> oldPart =
            model.presenter.state.findDisplayedPart(configurationId, instance, ModelType.accessory, false);
        // Collected even when no displayed part matches the instance, so that target's theme entry
        // is still cleared below.
        clearedTargets.add(instance.compatibility().targetId);
        if (oldPart.isPresent()) {
          // Only the first match is kept. Later matches are removed but never become the
          // replacement.
          replacement = !replacement.isPresent() ? oldPart : replacement;
          final PartRemoval removal = new PartRemoval(model.presenter, configurationId);
          removal.furniturePart = oldPart.get();
          removal.partChooserItem = Optional.absent();
          removal.ids = targetIds;
          // Each displayed old accessory is unloaded completely (keepPart false) and silently,
          // whatever the caller asked for.
          removal.keepPart = false;
          removal.silent = true;
          model.removePart(removal, true);
        }
      }
      // A fresh removal is used only to reach the configuration whose assembly theme targets are
      // cleared. It is then reused for the final removal.
      final PartRemoval removal = new PartRemoval(model.presenter, configurationId);
      for (final Long targetId : clearedTargets) {
        removal.configuration.assemblyThemeInstance().clearTarget(targetId);
      }
      removal.ids = targetIds;
      // Falls back to the new part itself when neither a related nor an old displayed accessory
      // exists.
      removal.furniturePart = replacement.isPresent() ? replacement.get() : part;
      removal.partChooserItem = Optional.absent();
      // The part itself is kept: getRemovedParts then returns only the accessories matched on the
      // target ids.
      removal.keepPart = true;
      // Only this final removal honours the caller's silent flag.
      removal.silent = silent;
      model.removePart(removal, true);
      emitter.onSuccess(Boolean.valueOf(true));
    } catch (final Exception e) {
      emitter.onError(e);
    }
  }

  /**
   * Add part to configurator.
   *
   * @param addition Part to add information.
   */
  @SuppressWarnings("unchecked")
  public final void addPart(final PartAddition addition, final Flowable<FurniturePart> partSequence,
      List<PartInstance> oldInstances) {
    // Additions are accepted only while the configurator is displayed or already processing parts.
    // In any other state, the part, if there is one, is reported as a cache-loading error.
    switch (state) {
      case DISPLAYED:
      case LOADING_PART_DATA:
      case LOADING_PARTS_IN_3D:
        // Initialise state.
        System.out.println("Configurator parts : start adding.");
        // Set before the first part event, so updateLoadingState and the queued callbacks see a
        // part operation in progress.
        state = ConfiguratorState.LOADING_PART_DATA;
        if (addition.part.isPresent()) {
          // With a specific part, that part is announced for cache loading. Without one, only the
          // chooser element is announced.
          presenter.state.onPartAction(PartAction.WILL_LOAD_FROM_CACHE, addition.copy,
              addition.part.get(), addition.partChooserItem);
        } else {
          presenter.state.onElementAction(
              PartAction.WILL_LOAD_FROM_CACHE, addition.copy, addition.partChooserItem);
        }

        // Part caching start
        final Set<FurniturePart> cachedParts = Sets.newHashSet();
        // cachedParts records every part announced as loading from the cache. It prevents
        // duplicate announcements, and at the end every entry gets either FINISH_CACHE_LOADING or
        // an error.
        if (addition.part.isPresent()) {
          cachedParts.add(addition.part.get());
        }

        // Replace accessories of the existing part
        if (addition.part.isPresent()) {
          // Queued first with no disposal callback, so the existing part's accessories are
          // replaced before the download task below runs, because the queue runs tasks in order.
          final long instanceId = addition.copy.instanceId();
          final FurniturePart existingPart = addition.part.get();
          enqueue(Single.create(new ModelSubscriber(this, instanceId, existingPart, oldInstances)), null);
        }

        // Cancel loading of cached parts when disposed
        final Runnable modelSetLoadTask = ModelSetLoadTask.create(this, cachedParts, addition);

        // Call all loading tasks in sequence, and handle callback

        final Single<List<FurniturePart>> partBatches = partSequence.toList();

        // The second task collects the part sequence into a list, builds scene changes on the io
        // scheduler, then applies them in doOnSuccess or reports in doOnError. modelSetLoadTask is
        // its disposal callback, so cancel or dispose reaches it.
        enqueue(partBatches.flatMap(
            parts -> {
              // Update loaded parts
              System.out.println("Configurator parts : received all parts.");
              // Parts already announced, such as the requested part itself, are skipped. Set
              // membership means each distinct part is announced only once.
              parts.forEach(newPart -> {
                if (!cachedParts.contains(newPart)) {
                  presenter.state.onPartAction(
                      PartAction.WILL_LOAD_FROM_CACHE, addition.copy, newPart,
                      addition.partChooserItem);
                  cachedParts.add(newPart);
                }
              });
              // Element-level additions, with no specific part, are marked ADDED as soon as the
              // part list arrives, before any model is downloaded.
              if (!(addition.part.isPresent())) {
                presenter.state.onElementAction(
                    PartAction.ADDED, addition.copy, addition.partChooserItem);
              }
              state = ConfiguratorState.LOADING_PART_DATA;

              // Initialize progress tracker
              final PartLoader.ProgressCounter progressCounter = new PartLoader.ProgressCounter(
                  (total, loaded) -> {
                    // Progress callback: it only acts when a chooser item is present and a status
                    // entry exists for this configuration id and item. The listener is notified
                    // only when setVersion returns true.
                    final SceneController presenterState = presenter.state;
                    final Configuration configuration = addition.copy;
                    final Optional chooserItem = addition.partChooserItem;
                    if (chooserItem.isPresent()) {
                      final SceneController.ElementLoadStatus progress =
                          presenterState.elementStatuses.get(SceneController.ElementLoadStatus.keyOf(
                              configuration.instanceId(), (PartChooserItem) chooserItem.get()));
                      if (progress != null) {
                        final Optional progressEntry = Optional.of(progress);
                        if (progressEntry.isPresent()
                            && SceneController.ElementLoadStatus.setVersion(
                                (SceneController.ElementLoadStatus) progressEntry.get(), total, loaded)) {
                          presenterState.listener.onElementStatusChanged(
                              (SceneController.ElementLoadStatus) progressEntry.get());
                        }
                      }
                    }
                  });

              // Download models elements
              final Configuration originalState = addition.original;
              // Parts are split by exact runtime class, because getClass().equals is used, so a
              // subclass of Accessory or Shade falls through to the report branch.
              final List<Accessory> accessories = Lists.newArrayList();
              final List<Pair<Shade, InstanceState>> shades = Lists.newArrayList();
              // A copy of the original configuration is used as the single map key for buildScene.
              // Only the newly received parts are paired with it.
              final Configuration emptyState = originalState.copy();

              for (final FurniturePart part : parts) {
                if (part.getClass().equals(Accessory.class)) {
                  accessories.add((Accessory) part);
                } else if (part.getClass().equals(Shade.class)) {
                  final Shade shade = (Shade) part;

                  // Each shade is paired with the original configuration's instance state for the
                  // shade's parent location.
                  final InstanceState instanceState =
                      originalState.instanceState(shade.relationship().location().parentId);
                  shades.add(new Pair<>(shade, instanceState));
                } else {
                  // An unknown part type is reported, and scene building continues without that
                  // part.
                  AppController.getSettings().onReport(
                          ReportBuilder.error(new IllegalArgumentException(
                                    "Unknow part type, cannot download models !"))
                              .report);
                }
              }

              // zip pairs the untouched part list with the built SceneChanges, so doOnSuccess
              // receives Pair(parts, changes). Only the building Single is moved to the io
              // scheduler.
              return PartLoader.trackFurniture(progressCounter,
                  (Single) Single
                      .zip(Single.just((Object) parts),
                          Single.create(
                              (io.reactivex.SingleOnSubscribe<Object>)
                            emitter -> {
                                  try {
                                    final Map<Configuration, List<Accessory>> regularAccessoryMap =
                                        Maps.newHashMapWithExpectedSize(1);
                                    final Map<Configuration, List<Accessory>> parametricAccessoryMap =
                                        Maps.newHashMapWithExpectedSize(1);
                                    final Map<Configuration, List<Pair<Shade, InstanceState>>> regularShadeMap =
                                        Maps.newHashMapWithExpectedSize(1);
                                    final Map<Configuration, List<Pair<Shade, InstanceState>>> parametricShadeMap =
                                        Maps.newHashMapWithExpectedSize(1);

                                    // Exactly one regular or parametric map pair receives the key,
                                    // chosen by isParametric. The other pair stays empty.
                                    if (emptyState.isParametric()) {
                                      parametricAccessoryMap.put(emptyState, accessories);
                                      parametricShadeMap.put(emptyState, shades);
                                    } else {
                                      regularAccessoryMap.put(emptyState, accessories);
                                      regularShadeMap.put(emptyState, shades);
                                    }

                                    // There are no configuration lists or documents, and automatic
                                    // positioning is off: only the new accessories and shades are
                                    // turned into scene content.
                                    final SceneChanges changes = SceneBuilder.buildScene(Collections.emptyList(),
                                        regularAccessoryMap, regularShadeMap, Collections.emptyList(),
                                        parametricAccessoryMap, parametricShadeMap, Collections.emptyList(), false);

                                    // No emission after disposal, for example after cancel has
                                    // disposed the PARTS subscription.
                                    if (!emitter.isDisposed()) {
                                      emitter.onSuccess(changes);
                                    }
                                  } catch (final Exception e) {
                                    // When an error is classified as SILENCE, nothing is emitted,
                                    // so the zip and its queued task stay pending until the
                                    // subscription is disposed.
                                    final RetryHandler.ErrorAction errorAction =
                                        RetryHandler.classify(e).first;
                                    if (!errorAction.equals(RetryHandler.ErrorAction.SILENCE)) {
                                      emitter.onError(e);
                                    }
                                  }
                                }),
                      Pair::new)
                      .subscribeOn(io.reactivex.schedulers.Schedulers.io()));
            })
            .doOnSuccess((io.reactivex.functions.Consumer<Pair>) loadResult -> {
              // Skipped when the presenter was cleared while the download ran.
              if (hasPresenter()) {
                System.out.println("Configurator parts : loaded.");
                // Initialise part identifiers
                final long configurationId = addition.copy.instanceId();
                final List<FurniturePart> currentParts = (List<FurniturePart>) loadResult.first;
                final Optional<PartChooserItem> chooserItem = addition.partChooserItem;
                final SceneChanges furnitureChanges = (SceneChanges) loadResult.second;

                // Complete displaying parts in 3D engine
                switch (state) {
                  // The state is checked again, because cancel, reset or other tasks may have
                  // moved it during the download.
                  case LOADING_PART_DATA:
                  case LOADING_PARTS_IN_3D:
                    state = ConfiguratorState.LOADING_PARTS_IN_3D;
                    // Update accessory buttons
                    for (final AccessoryListener al : presenter.listeners.accessoryListeners) {
                      al.previous();
                    }

                    // Update and handle 3D engine state
                    if (EngineCommands.isAvailable()) {
                      // If there are instances to put in scene.
                      if (furnitureChanges.hasContent()) {
                        // Set parts to wait for 3D engine end loading
                        for (final FurniturePart part : currentParts) {
                          // Each part is marked as waiting for the engine against the
                          // configuration currently stored under the id, which may be null if it
                          // is gone.
                          presenter.state.onPartAction(PartAction.WILL_ADD_IN_3D,
                              presenter.state.currentState.getConfiguration(configurationId).orNull(),
                              part, chooserItem);
                        }
                        // Proceed with additions in 3D engine
                        final EngineCommands.Completion imageLoadingCompletion =
                            () -> onPartDisplayed(
                                                   configurationId, currentParts, chooserItem);

                        // Start to load models
                        if (furnitureChanges.hasModels()) {
                          // When interactive models follow, the plain batch gets no completion, so
                          // onPartDisplayed runs once, after the interactive batch. Errors from
                          // either batch go to onPartError as 3D loading errors.
                          EngineCommands.addImage(furnitureChanges.models, false,
                              furnitureChanges.hasInteractiveModels() ? null
                                                                      : imageLoadingCompletion,
                              e
                              -> onPartError(
                                     e, configurationId, currentParts, chooserItem));
                        }

                        // Then load interactive models
                        if (furnitureChanges.hasInteractiveModels()) {
                          EngineCommands.addInteractiveImage(furnitureChanges.extendedModels,
                              imageLoadingCompletion,
                              e
                              -> onPartError(
                                     e, configurationId, currentParts, chooserItem));
                        }

                      } else {
                        // No scene content to add: the parts are treated as displayed at once. If
                        // the engine is unavailable, neither branch runs, and the state stays
                        // LOADING_PARTS_IN_3D.
                        onPartDisplayed(configurationId, currentParts, chooserItem);
                      }
                    }
                    break;
                  default:
                    // In an unexpected state, the parts are reported as cache-loading errors and
                    // nothing is sent to the engine.
                    onPartErrorSilently(
                        new IllegalStateException(
                            "ConfiguratorModel.onPartModelLoaded() called "
                            + "when "
                            + "state = "
                            + state.toString()),
                        configurationId, currentParts, chooserItem);
                    break;
                }

                // Mark parts as loaded.
                for (final FurniturePart part : cachedParts) {
                  // Runs in both branches: every announced part is marked as finished loading from
                  // the cache. The set is then emptied, so a later error path reports no parts.
                  presenter.state.onPartAction(PartAction.FINISH_CACHE_LOADING, addition.copy, part,
                      addition.partChooserItem);
                }
                cachedParts.clear();
              }
            })
            .doOnError(e -> {
              // On failure, all announced parts are reported as cache-loading errors, then the
              // addition's callbacks run. Those callbacks are run only on this error path.
              if (hasPresenter()) {
                System.out.println("Configurator parts : error.");
                // Handle errors
                onPartErrorSilently((Throwable) e, addition.copy.instanceId(),
                    Lists.newArrayList(cachedParts), addition.partChooserItem);
                cachedParts.clear();
                for (final Runnable completionCallback : addition.callbacks) {
                  completionCallback.run();
                }
              }
            }),
            modelSetLoadTask);

        break;
      default:
        onPartErrorSilently(
            new IllegalStateException(
                "ConfiguratorModel.addPart() called when state = " + state.toString()),
            addition.copy.instanceId(),
            addition.part.isPresent() ? Lists.newArrayList(addition.part.get())
                                              : Lists.newArrayList(),
            addition.partChooserItem);
        break;
    }
  }

  /**
   * Called when part is ready in 3D engine.
   *
   * @param partInstances Part instances.
   */
  private void onPartDisplayed(final long configurationId, final List<FurniturePart> partInstances,
      final Optional<PartChooserItem> chooserItem) {
    // State checks
    switch (state) {
      // Only valid while a part operation is running. A completion that arrives after cancel, or
      // after a project load changed the state, is reported instead.
      case LOADING_PART_DATA:
      case LOADING_PARTS_IN_3D:
        final Optional<Configuration> newConfiguration =
            presenter.state.currentState.getConfiguration(configurationId);
        // Themes
        if (newConfiguration.isPresent()) {
          if (chooserItem.isPresent()
              && chooserItem.get().type().equals(PartChooserItem.PartChooserItemType.THEME_ITEM)) {
            // A theme item ends theme loading on the configuration once its models are in the
            // engine.
            newConfiguration.get().themeInstance().endLoadingFor(chooserItem.get().theme());
          }
        }
        // Other parts
        for (final FurniturePart part : partInstances) {
          // The configuration looked up here may be null if it was removed meanwhile. ADDED is
          // still sent for each part.
          presenter.state.onPartAction(PartAction.ADDED, newConfiguration.orNull(), part, chooserItem);
        }

        // Save configuration after 3D addition completion.
        saveConfiguration(configurationId);

        if (newConfiguration.isPresent()) {
          presenter.state.addConfiguration(newConfiguration.get());
        }
        // Runs last, after the part events for these parts were updated, so the recomputed state
        // reflects their completion.
        updateLoadingState();
        break;
      default:
        AppController.getSettings()
            .onReport(
                ReportBuilder.error(new IllegalStateException("ConfiguratorModel.onPartDisplayed() called when "
                                                + "3D state = " + state.toString()))
                    .withConfigurationEntry(presenter.state.currentState)
                    .withParts(partInstances)
                    .report);

        break;
    }
  }

  /**
   * Remove part from view.
   *
   * @param removal Removal parameters.
   */
  @SuppressWarnings({"Convert2Diamond", "unchecked"})
  public final void removePart(final PartRemoval removal, boolean immediate) {
    // Deferred so that getRemovedParts runs synchronously in immediate mode, or only when the
    // queued Single is subscribed otherwise.
    final Producer<List> removedParts = () -> getRemovedParts(removal);
    switch (state) {
      case DISPLAYED:
      case LOADING_PART_DATA:
      case LOADING_PARTS_IN_3D:
        // Same accepted states as addPart. The state moves to LOADING_PART_DATA before the unload
        // is announced.
        state = ConfiguratorState.LOADING_PART_DATA;
        presenter.state.onPartAction(
            PartAction.WILL_UNLOAD_FROM_CACHE, removal.configuration, removal.furniturePart, removal.partChooserItem);

        // Records the parts reported as unloaded. SetTaskRunnable receives it, so a disposed
        // removal can refer to them.
        final Set<FurniturePart> uncachedParts = Sets.newHashSet();

        // onUnloaded marks cache unloading as finished, then starts the 3D removal of each part.
        // Only accessories can be removed, and only while the engine is available. Anything else
        // counts as an invalid part.
        ListCallback<List> onUnloaded = (List parts) -> {
          if (hasPresenter()) {
            // Set pending state
            presenter.state.onPartAction(PartAction.FINISH_CACHE_UNLOADING, removal.configuration,
                removal.furniturePart, removal.partChooserItem);

            // Save cached parts
            uncachedParts.addAll(parts);
            state = ConfiguratorState.LOADING_PART_DATA;

            // Start loading in 3D engine
            for (final FurniturePart part : (List<FurniturePart>) parts) {
              final boolean invalidPart;
              switch (part.partType()) {
                case accessory:
                  final PartInstance.PartLocation location = part.relationship().location();

                  // Remove from 3D
                  if (EngineCommands.isAvailable()) {
                    presenter.state.onPartAction(
                        PartAction.WILL_REMOVE_FROM_3D, removal.configuration, part, removal.partChooserItem);

                    // The engine call targets the accessory's first anchor and parent instance.
                    // Its completion marks the part REMOVED, saves and re-adds the configuration,
                    // then recomputes the state.
                    EngineCommands.showInstance(
                        location.firstTargetAsAnchor().targetFor3D(), removal.configuration.instanceId(),
                        location.parentId, false,
                        () -> {
                          // Set part state to be added
                          final long configurationId = removal.configuration.instanceId();
                          final Optional<PartChooserItem> chooserItem = removal.partChooserItem;
                          // The state is checked again inside the engine callback, because other
                          // operations may have completed in the meantime.
                          switch (state) {
                            case LOADING_PART_DATA:
                            case LOADING_PARTS_IN_3D:
                              final Optional<Configuration> configuration =
                                  presenter.state.currentState.getConfiguration(configurationId);

                              presenter.state.onPartAction(PartAction.REMOVED, configuration.orNull(), part,
                                  chooserItem);

                              // Save configuration after 3D
                              // removal completion.
                              saveConfiguration(configurationId);

                              if (configuration.isPresent()) {
                                presenter.state.addConfiguration(configuration.get());
                              }
                              updateLoadingState();
                              break;
                            default:
                              AppController.getSettings()
                                  .onReport(
                                      ReportBuilder.error(new IllegalStateException(
                                                "ConfiguratorModel.onPartRemoved() called when state "
                                                + "= " + state.toString()))
                                          .withConfigurationEntry(
                                              presenter.state.currentState)
                                          .withParts(Lists.newArrayList(part))
                                          .report);

                              break;
                          }
                        },
                        e -> onPartErrorWithFlags(e, removal.configuration.instanceId(),
                            Lists.newArrayList(part), removal.partChooserItem, true, true, removal.silent));
                    invalidPart = false;
                    break;
                  }
                  // An accessory cannot be removed while the engine is unavailable, so it counts
                  // as invalid too.
                  invalidPart = true;
                  break;
                default:
                  invalidPart = true;
                  break;
              }
              // Parts that cannot be removed from the 3D engine
              if (invalidPart && !removal.silent) {
                AppController.getSettings()
                    .onReport(ReportBuilder.error(new IllegalArgumentException(
                                          "ConfiguratorModel.removeParts() called with invalid part"))
                                    .withConfigurationEntry(presenter.state.currentState)
                                    .withParts(Lists.newArrayList(part))
                                    .report);
              }
            }
          }
        };

        // Cache removal
        if (immediate) {
          // Immediate mode runs on the caller's thread with no queue entry. An exception from
          // getRemovedParts propagates to the caller, which replaceAccessories turns into
          // emitter.onError.
          onUnloaded.call(removedParts.call());
        } else {
          // Report unloaded parts as errored when disposed
          final Runnable setTaskRunnable = SetTaskRunnable.create(this, uncachedParts, removal);

          // getRemovedParts runs when the removal is subscribed, not when it is queued. Its
          // exceptions go to the error handler.
          final Single<List> partSequence = Single.fromCallable(() -> removedParts.call());

          // Queued mode: on error, the removal is reported with an empty part list, honouring
          // silent, and the collected parts are forgotten.
          enqueue(partSequence
              .doOnSuccess(onUnloaded::call)
              .doOnError(
                  e -> {
                    if (hasPresenter()) {
                      // Notify error silently
                      onPartRemovalError(e, removal.configuration.instanceId(), Lists.newArrayList(), removal.partChooserItem,
                          removal.silent);
                      uncachedParts.clear();
                    }
                  }),
              setTaskRunnable);
        }

        break;
      default:
        // In other states, nothing is unloaded and the request is reported as a cache-unloading
        // error, honouring silent.
        onPartRemovalError(
            new IllegalStateException("ConfiguratorModel.removePart() called when state = "
                                      + state.toString()),
            removal.configuration.instanceId(), Lists.newArrayList(), removal.partChooserItem,
            removal.silent);

        break;
    }
  }

  /**
   * Parts to unload for a removal: the removed part unless kept, plus the accessories
   * matched on its targets.
   */
  @SuppressWarnings("unchecked")
  List getRemovedParts(final PartRemoval removal) {
    // The result starts with the removed part unless it is kept. For example, with keepPart false
    // and two displayed accessories matched on the targets, the result is [part, accessory 1,
    // accessory 2]. A part that is not an accessory yields only itself, or an empty list when
    // kept.
    final List parts = Lists.newArrayList();
    if (!removal.keepPart) {
      parts.add(removal.furniturePart);
    }
    switch (removal.furniturePart.partType()) {
      case accessory: {
        final DataLayer dataLayer = DataLayerFactory.findDataLayer(DataLayerFactory.DataLayerType.ASSEMBLY_LOCATIONS);
        final Configuration configuration = removal.configuration;
        final FurniturePart part = removal.furniturePart;
        final List<Long> targetIds = removal.ids;
        // Looks up the displayed accessory for a matched instance in the owning configuration.
        final TargetReader<Configuration, PartInstance, Optional> partFinder =
            (owner, instance) -> presenter.state.findDisplayedPart(owner.instanceId(), instance,
                ModelType.accessory, true);
        // The outer switch already selected accessory, so the inner default only applies if
        // partType() returns a different value on this second call.
        switch (part.partType()) {
          case accessory: {
            final Accessory accessory = (Accessory) part;
            // The cached assembly locations are cleared before accessory matching reads them.
            dataLayer.load();
            // Finds the instances that matching would place on the given target ids. Approximate
            // matching follows the controller setting.
            final List<PartInstance> instances = AccessoryLoader.autoApplyPartInstances(configuration, accessory,
                targetIds, true, Model.controller().enableApproximativeAccessoryMatching());
            final List linkedAccessories = Lists.newArrayList();
            for (final PartInstance instance : instances) {
              // Matched instances with no displayed accessory are skipped.
              final Optional found = partFinder.read(configuration, instance);
              if (found.isPresent()) {
                linkedAccessories.add((Accessory) found.get());
              }
            }
            parts.addAll(linkedAccessories);
            return parts;
          }
          default:
            throw new IllegalArgumentException("Unsupported part type for item unloading : "
                + part.partType());
        }
      }
      default:
        break;
    }
    return parts;
  }

  /**
   * Only the head of the queue is subscribed. For example, with A running, enqueue(B) makes the
   * size 2 and B waits. When A ends, subscribe's finisher removes A, peeks at B and subscribes it.
   */
  private void enqueue(final Single stream, final Runnable onComplete) {
    //noinspection ObjectAllocationInLoop
    pendingTasks.offer(new Pair<>(stream, onComplete));
    if (pendingTasks.size() == 1) {
      subscribe(stream, onComplete);
    }
  }

  /**
   * Wires one queued task into the PARTS subscription slot. The finisher advances the queue after
   * success, error or disposal.
   */
  final void subscribe(final Single<?> stream, final Runnable onComplete) {
    // Once this task ends, start the next queued one
    final List<Runnable> finishers = Lists.newArrayList(new Runnable[] {() -> {
      // The next task starts only if this exact pair was still queued. After cancel has cleared
      // the queue, the removal fails and nothing new starts.
      if (pendingTasks.remove(new Pair<>(stream, onComplete))) {
        final Pair<Single, Runnable> next = pendingTasks.peek();
        if (next != null) {
          subscribe(next.first, next.second);
        }
      }
    }});
    final Runnable runnable = ListTaskRunnable.create(finishers);

    // On disposal, the task's own callback runs before the queue advances.
    final io.reactivex.functions.Action onDispose = () -> {
      if (onComplete != null) {
        onComplete.run();
      }
      runnable.run();
    };
    // Success and error both only advance the queue. The results themselves are handled by the
    // doOnSuccess and doOnError stages attached in addPart and removePart.
    presenter.subscriptions.replace(
        CacheKind.PARTS,
        stream.doOnDispose(onDispose)
            .subscribe(next -> runnable.run(), error -> runnable.run()));
  }

  /**
   * Handle part loading errors.
   *
   * @param throwable   Error found during loading phase.
   * @param instanceId  Instance id of concerned part.
   * @param parts       Concerned part.
   * @param chooserItem Chooser item.
   */
  private void onPartError(final Throwable throwable, final long instanceId,
      final List<FurniturePart> parts, final Optional<PartChooserItem> chooserItem) {
    // 3D loading error, always reported.
    onPartErrorWithFlags(throwable, instanceId, parts, chooserItem, true, false, false);
  }

  private void onPartErrorSilently(final Throwable throwable, final long instanceId,
      final List<FurniturePart> parts, final Optional<PartChooserItem> chooserItem) {
    // Cache-loading error. silent is false, so the report is still shown.
    onPartErrorWithFlags(throwable, instanceId, parts, chooserItem, false, false, false);
  }

  private void onPartRemovalError(final Throwable throwable, final long instanceId,
      final List<FurniturePart> parts, final Optional<PartChooserItem> chooserItem, final boolean silent) {
    // Cache-unloading error. The report is shown only when the caller's silent flag is false.
    onPartErrorWithFlags(throwable, instanceId, parts, chooserItem, false, true, silent);
  }

  /**
   * The action follows from the flags: in3d with unloading gives UNLOADING_IN_3D_ERROR, and
   * neither flag gives LOADING_FROM_CACHE_ERROR. The configuration may be null when the id is no
   * longer in the current state.
   */
  private void onPartErrorWithFlags(final Throwable throwable, final long instanceId,
      final List<FurniturePart> parts, final Optional<PartChooserItem> chooserItem, final boolean in3d,
      final boolean unloading, final boolean silent) {
    // Register errored parts
    final Configuration configuration = presenter.state.currentState.getConfiguration(instanceId).orNull();
    for (final FurniturePart part : parts) {
      presenter.state.onPartAction(
          in3d
              ? unloading ? PartAction.UNLOADING_IN_3D_ERROR : PartAction.LOADING_IN_3D_ERROR
              : unloading ? PartAction.UNLOADING_FROM_CACHE_ERROR : PartAction.LOADING_FROM_CACHE_ERROR,
          configuration, part, chooserItem);
    }

    // Call general error hook.
    switch (state) {
      // The state is recomputed only during part operations, so a project load keeps its own
      // state.
      case LOADING_PART_DATA:
      case LOADING_PARTS_IN_3D:
        updateLoadingState();
        break;
      default:break;
    }

    // Show errors
    if (!silent) {
      // The message depends on the exception: AccessoryException is checked before
      // AccessoryNoRoomException, and CauseException matches by exact class only. The no-room case
      // drops the stack trace.
      final ReportBuilder builder =
          ReportBuilder.warning(throwable).withConfigurationEntry(presenter.state.currentState).withParts(parts);

      if (throwable instanceof AccessoryException) {
        builder.withMessage(Model.instance().text(Strings.ERROR_ON_ACCESSORY));
      } else if (throwable instanceof AccessoryNoRoomException) {
        builder.withoutStackTrace();
        builder.withMessage(Model.instance().text(Strings.ERROR_ON_ACCESSORY_NO_ROOM));
      } else if (throwable.getClass().equals(CauseException.class)) {
        builder.withMessage(Model.instance().text(Strings.ERROR_ON_ELEMENT_DOWNLOAD));
      } else {
        builder.withMessage(Model.instance().text(Strings.ERROR_ON_ELEMENT));
      }

      // After the report, the part chooser selection section is shown again.
      AppController.getSettings().onReport(builder.report);

      // Hide part chooser
      AppController.getSettings().showSections(AppSettings.Section.PART_CHOOSER_SELECTION);
    }
  }

  /**
   * Determine if additions or removals are pending using pending states
   * information.
   */
  private void updateLoadingState() {
    // Priority order: any cache load or unload event gives LOADING_PART_DATA, otherwise any 3D
    // load or unload event gives LOADING_PARTS_IN_3D, otherwise DISPLAYED. It is also called from
    // project-load paths, which end in DISPLAYED when no part events remain.
    boolean loadingCachedElement = false;
    // Look if element is loading in cache
    for (List<SceneController.PartLoadEvent> eventList : presenter.state.partEvents.values()) {
      //noinspection ObjectAllocationInLoop
      for (SceneController.PartLoadEvent event : eventList) {
        if (SceneController.PartLoadEvent.getEventType(event).equals(SceneController.PartLoadStep.LOADING_FROM_CACHE)
            || SceneController.PartLoadEvent.getEventType(event).equals(SceneController.PartLoadStep.UNLOADING_FROM_CACHE)) {
          loadingCachedElement = true;
          // This break leaves only the inner loop. The flag check after it leaves the outer one.
          break;
        }
      }
      if (loadingCachedElement == true) {
        break;
      }
    }

    // Adjust state
    if (loadingCachedElement == false) {
      boolean loadingElementIn3d = false;
      // Look if element is loading in 3d
      for (List<SceneController.PartLoadEvent> eventList : presenter.state.partEvents.values()) {
        //noinspection ObjectAllocationInLoop
        for (SceneController.PartLoadEvent event : eventList) {
          if (SceneController.PartLoadEvent.getEventType(event).equals(SceneController.PartLoadStep.LOADING_IN_3D)
              || SceneController.PartLoadEvent.getEventType(event).equals(SceneController.PartLoadStep.UNLOADING_FROM_3D)) {
            loadingElementIn3d = true;
            break;
          }
        }
        if (loadingElementIn3d == true) {
          break;
        }
      }

      // Adjust to 3D loading
      if (loadingElementIn3d == false) {
        state = ConfiguratorState.DISPLAYED;
      } else {
        state = ConfiguratorState.LOADING_PARTS_IN_3D;
      }
    } else {
      state = ConfiguratorState.LOADING_PART_DATA;
    }
  }

  /**
   * A configuration missing from the current state is silently not persisted.
   */
  private void saveConfiguration(final long instanceId) {
    final Optional<Configuration> configuration = presenter.state.currentState.getConfiguration(instanceId);
    if (configuration.isPresent()) {
      DataLayerFactory.configurations().updateConfiguration(configuration.get());
    }
  }

  public final void loadProjectState(final ProjectState state) {
    // Reset if needed.
    switch (this.state) {
      // A project load that is still running is dropped before the new one starts, and its dialog
      // is resumed. Part operations are not reset here.
      case LOADING_DATA:
      case LOADING_IN_3D:
        reset();
        presenter.dialogs.resumeLoading();
        break;
      default:
        break;
    }

    // Inform subscribers
    presenter.state.pendingState = state;

    // Start 3D engine
    switchToMode3d(state);

    // Remove room if needed
    if (state.loadMode.isAdditive() && !presenter.state.mode.displayRoomConfiguration()) {
      // By this point pendingState holds the new state, and switchToMode3d may have started a mode
      // change. In additive loads, in modes without a room, the new project's room is hidden
      // before the scene is built.
      state.project.hideRoomConfiguration();
    }

    // Define Mode3d
    this.state = ConfiguratorState.LOADING_DATA;
    // The dialog's cancel action is reset. It is shown for the mode in effect at this point.
    presenter.dialogs.startLoading(
        presenter.state.mode,
        Optional.of((ScrollCallback) this::reset));

    // Start loading
    final PartLoader.ProgressCounter progressCounter = new PartLoader.ProgressCounter(
        ProgressListener.getInstance());

    // Every configuration of the new project is loaded, not only the changed ones.
    final ArrayList<Configuration> configurations = new ArrayList<>(5);
    configurations.addAll(state.project.allConfigurations());

    final List documents = Lists.newArrayList();
    // Add photo background as document if needed
    if (state.project.environment().type().equals(EnvironmentType.SERVER_CAPTURE)) {
      // A server-capture environment must have both its capture and its photo. Guava Optional.get
      // throws here otherwise, before any download starts.
      documents.add(state.project.environment()
                        .serverCaptures()
                        .capture()
                        .get()
                        .photo()
                        .get()
                        .asDocument());
    }

    // Configuration lists inits
    final List<Configuration> accessoryConfigurations = Lists.newArrayListWithCapacity(2);
    final List<Configuration> parametricAccessoryConfigurations = Lists.newArrayListWithCapacity(2);
    final Map<Configuration, List<Accessory>> accessories = Maps.newHashMapWithExpectedSize(10);
    final Map<Configuration, List<Accessory>> parametricAccessories = Maps.newHashMapWithExpectedSize(10);
    final Map<Configuration, List<Pair<Shade, InstanceState>>> shades = Maps.newHashMapWithExpectedSize(6);
    final Map<Configuration, List<Pair<Shade, InstanceState>>> parametricShades = Maps.newHashMapWithExpectedSize(6);

    // Create configuration lists
    for (final Configuration configuration : configurations) {
      final List<Configuration> configurationList;
      final Map<Configuration, List<Accessory>> accessoryMap;
      final Map<Configuration, List<Pair<Shade, InstanceState>>> shadeMap;

      // Configurations are split by isParametric. Each one gets its accessory list and its
      // shade-to-instance-state pairs in the matching map, keyed by the configuration.
      if (configuration.isParametric()) {
        configurationList = parametricAccessoryConfigurations;
        accessoryMap = parametricAccessories;
        shadeMap = parametricShades;
      } else {
        configurationList = accessoryConfigurations;
        accessoryMap = accessories;
        shadeMap = shades;
      }

      configurationList.add(configuration);
      accessoryMap.put(configuration, Lists.newArrayList(configuration.accessories().values()));
      final List<Pair<Shade, InstanceState>> shadePairs = Lists.newArrayList();
      for (final Shade shade : configuration.shades().values()) {
        // Each shade is paired with the instance state of its parent location within the same
        // configuration.
        final InstanceState instanceState = configuration.instanceState(shade.relationship().location().parentId);
        final Pair<Shade, InstanceState> shadePair = new Pair<>(shade, instanceState);
        shadePairs.add(shadePair);
      }
      shadeMap.put(configuration, shadePairs);
    }
    final boolean automaticPositioning = state.loadMode.automaticPositioning();

    //noinspection unchecked
    ConfiguratorModel self = this;

    // The whole-project scene build is stored under MODELS. The next loadProjectState replaces it,
    // and reset disposes it through cancel.
    presenter
        .subscriptions
        .replace(
            CacheKind.MODELS,
            PartLoader.trackParts(progressCounter,
                Single.create(
                    (io.reactivex.SingleOnSubscribe<SceneChanges>)
                    emitter -> {
                      try {

                        final SceneChanges sceneChanges = SceneBuilder.buildScene(
                            accessoryConfigurations, accessories, shades, parametricAccessoryConfigurations,
                            parametricAccessories, parametricShades, documents, automaticPositioning);

                        // No emission once disposed, for example after reset.
                        if (!emitter.isDisposed()) {
                          emitter.onSuccess(sceneChanges);
                        }
                      } catch (final Exception e) {
                        // An error classified as SILENCE emits nothing, so the load stays in
                        // LOADING_DATA until reset or until another load replaces it.
                        final RetryHandler.ErrorAction errorAction =
                            RetryHandler.classify(e).first;
                        if (!errorAction.equals(RetryHandler.ErrorAction.SILENCE)) {
                          emitter.onError(e);
                        }
                      }
                    }))
                .subscribe(
                    loadedPair -> {
                      // Set temporary state
                      switch (self.state) {
                        // Results are accepted only while LOADING_DATA. If the engine is not
                        // ready, the changes are cached and WAITING_FOR_3D is set for
                        // finishLoading3dMode. If it is ready, the pending state is consumed and
                        // loadIn3d runs at once.
                        case LOADING_DATA:
                          switch (loadState) {
                            case NOT_LOADED:
                              self.state = ConfiguratorState.WAITING_FOR_3D;

                              // Save loaded models
                              self.presenter.state.partCache.set((SceneChanges) loadedPair);
                              break;
                            case LOADED:
                              self.state = ConfiguratorState.LOADING_IN_3D;

                              // Save loaded models
                              self.presenter.state.partCache.set((SceneChanges) loadedPair);

                              // Immediately start applying loaded state
                              final ProjectState pendingState =
                                  self.presenter.state.pendingState.duplicate();
                              // Reset after copying, so finishLoading3dMode cannot load this state
                              // a second time.
                              self.presenter.state.pendingState.reset();
                              self.loadIn3d(pendingState);
                              break;
                            default:
                              break;
                          }
                          break;
                        default:
                          // In any other state, such as a part operation, the build result is
                          // dropped and reported. Build errors take the error lambda instead,
                          // which chooses the download message for an exact CauseException.
                          self.handleModelError(
                              new IllegalStateException(
                                                      "ConfiguratorModel.on3dDataLoaded() called when state = "
                                                      + self.state.toString()),
                              Strings.ERROR_ON_MODEL, self.presenter.state.pendingState);
                          break;
                      }
                    },
                    error -> self.handleModelError(
                                      error,
                                      error.getClass().equals(CauseException.class)
                                          ? Strings.ERROR_ON_MODEL_DOWNLOAD
                                          : Strings.ERROR_ON_MODEL, state)));
  }

  private void loadIn3d(final ProjectState state) {
    // The toolbox and the room are hidden first. finishLoading can show the toolbox again when POI
    // creation starts.
    presenter.toolbox.setDisplayed(false, true);
    presenter.toolbox.setRoomVisible(false, true);

    // Display photo if needed
    if (EngineCommands.isAvailable()) {
      // Activate renderers if needed and set them.
      if (!switchToMode3d(state)) {
        // Apply camera if needed
        if (!(state.loadMode.isClean() || !state.loadMode.changesFurnitures())) {
          // Do nothing
        } else if (presenter.state.mode.displayCapture()) {
          // Reached when the load is clean, or leaves furniture unchanged, and the mode displays
          // captures. Since displayCapture is already true, this reduces to not dirty: a dirty
          // state ignores the current capture, so the camera counts as changed.
          final boolean modeChanged = presenter.state.mode.displayCapture()
                                      && !presenter.state.dirty;

          final EnvironmentManager currentState = presenter.state.currentState.project.environment();
          final EnvironmentManager newState = state.project.environment();
          final Optional currentCapture;
          final Optional currentMask;
          if (modeChanged) {
            // A current mask exists only for user and whitepage captures, which are BaseCapture
            // instances.
            currentCapture = currentState.currentCapture();

            if (currentCapture.isPresent()) {
              switch (currentState.type()) {
                case USER_CAPTURE:
                case WHITEPAGE_CAPTURE:
                  currentMask = currentCapture.isPresent()
                                ? Optional.fromNullable(((BaseCapture) currentCapture.get()).mask())
                                : Optional.absent();
                  break;
                default:
                  currentMask = Optional.absent();
                  break;
              }
            } else {
              currentMask = Optional.absent();
            }
          } else {
            currentCapture = Optional.absent();
            currentMask = Optional.absent();
          }
          final Optional nextCapture;
          // The next capture follows the new environment type. Room 3D, whitepage drafts and other
          // types have none, which leads to the invalid-capture error below.
          switch (newState.type()) {
            case SERVER_CAPTURE:
              nextCapture = newState.serverCaptures().capture();
              break;
            case ROOM_3D:
              nextCapture = Optional.absent();
              break;
            case USER_CAPTURE:
              nextCapture = newState.userCaptures().first();
              break;
            case WHITEPAGE_CAPTURE:
              nextCapture = newState.whitePageCaptures().capture();
              break;
            case WHITEPAGE_DRAFT:
              nextCapture = Optional.absent();
              break;
            default:
              nextCapture = Optional.absent();
              break;
          }
          if (!(nextCapture.isPresent() && ((Capture) nextCapture.get()).photoToDisplay().isPresent())) {
            // The error is recorded and the camera step skipped, but the overlay, removals and
            // additions below still run.
            presenter.addError(new IllegalStateException("Invalid project capture"));
          } else {
            // Handle camera
            final boolean cameraChanged = !currentCapture.isPresent()
                                          || !ObjectUtils.equal(((Capture) nextCapture.get()).photoToDisplay(),
                                              ((Capture) currentCapture.get()).photoToDisplay());

            // cameraChanged is true when there is no current capture or the photos to display
            // differ. Server captures ignore it and always apply their camera.
            BaseCapture baseCapture = null;
            CaptureCameraData captureCameraData;
            switch (newState.type()) {
              case SERVER_CAPTURE:
                // The perspective camera is built from the capture's focal length, sensor height,
                // position, rotation and photo. The texture is set to a null Pixmap.
                captureCameraData = new CaptureCameraData();
                final ServerCapture serverCapture = (ServerCapture) nextCapture.get();
                try {
                  captureCameraData.focalLength = serverCapture.focalLength().floatValue();
                  captureCameraData.sensorHeight = serverCapture.sensorHeight().floatValue();
                  captureCameraData.position = ModelConverter.toGdxVector(serverCapture.position());
                  captureCameraData.rotation = ModelConverter.toQuaternion(serverCapture.rotation());
                  captureCameraData.photo = new Pixmap(new FileHandle(serverCapture.photoToDisplay().get()));

                  EngineCommands.addPerspectiveCamera(captureCameraData);

                  EngineCommands.setTexture(
                      e -> AppController.getSettings().onReport(ReportBuilder.error(e).report),
                      (Pixmap) null);

                  // Cleared only after the camera was applied. An exception leaves dirty set and
                  // reports the error, and loading goes on.
                  presenter.state.dirty = false;
                } catch (final Exception e) {
                  // Handle capture application errors.
                  handleModelError(e, Strings.ERROR_PROJECT_INVALID, state);
                }
                break;
              case USER_CAPTURE:
                baseCapture = (BaseCapture) nextCapture.get();
                break;
              case WHITEPAGE_CAPTURE:
                baseCapture = (BaseCapture) nextCapture.get();
                break;
              default:break;
            }

            if (baseCapture != null) {
              // Apply Mask to camera data
              final CameraDirectionData cameraDirectionData = new CameraDirectionData();

              // Check for mask changes
              final boolean maskChanged = cameraChanged
                  ? cameraChanged
                  : !ObjectUtils.equal(Optional.fromNullable(baseCapture.mask()), currentMask);

              // maskChanged is cameraChanged when true, otherwise a mask comparison. For example,
              // same photo and different mask gives true, while same photo and same mask applies
              // nothing and leaves dirty as it was.
              try {
                if (maskChanged) {
                  cameraDirectionData.direction = ModelConverter.toGdxVector(
                      baseCapture.getCameraDirection());
                  cameraDirectionData.fov = baseCapture.getFov();
                  cameraDirectionData.position = ModelConverter.toGdxVector(
                      baseCapture.getCameraPosition());
                  cameraDirectionData.up = ModelConverter.toGdxVector(baseCapture.getCameraUp());
                  cameraDirectionData.photo = new Pixmap(new FileHandle(baseCapture.photoToDisplay().get()));

                  EngineCommands.addCameraDirection(null, cameraDirectionData);
                  // The mask texture is applied after the camera direction.
                  showCapture(baseCapture);

                  presenter.state.dirty = false;
                }
              } catch (final Exception e) {
                // Handle capture application errors
                handleModelError(e, Strings.ERROR_PROJECT_INVALID, state);
              }
            }
          }
        }

        // Apply state
        applyProjectState(state);

        // handleRemovals returns true for furniture-changing loads that are not additive.
        // finishLoading then comes from the last engine removal, and additions are skipped.
        // Otherwise additions are tried, and finishLoading runs directly when none is pending.
        if (!handleRemovals(state)) {
          // Handle and wait for additions
          final boolean waitingForAdditions = handleAdditions(state);

          // Call loading end if no additions are pending
          if (!waitingForAdditions) {
            finishLoading(state);
          }
        }
      }
    }
  }

  /**
   * When depth is zero or less, no other project addition is pending, so the state is recomputed
   * and the dialogs closed. Otherwise LOADING_IN_3D is kept, because other additions will still
   * call finishLoading.
   */
  private void handleModelError(final Throwable error, final Strings errorMessage, final ProjectState state) {
    // Update loading state
    if (depth <= 0) {
      updateLoadingState();

      // Hide dialogs
      if (hasPresenter()) {
        presenter.dialogs.endAllStates();
      }
    } else {
      this.state = ConfiguratorState.LOADING_IN_3D;
    }

    // Show error
    final Strings message = error instanceof FurnitureNoRoomException
                            ? Strings.ERROR_ON_MODEL_NO_ROOM
                            : errorMessage;

    // Ignore case when presenter is gone
    if (hasPresenter()) {
      AppController.getSettings().onReport(
          ReportBuilder.warning(error)
              .withMessage(Model.instance().text(message))
              .withConfigurationEntry(state)
              .report);
    }
  }

  /**
   * The failed addition never reaches finishLoading, so its depth increment is undone here. Each
   * room configuration passed in, which is the copy collected in handleAdditions, is hidden in the
   * project and then re-added through the presenter.
   */
  private void handleModelErrorAndHide(final Throwable error, final Strings errorMessage, final ProjectState state,
      final List<Configuration> configurations) {
    // Decrement loading state
    depth--;
    handleModelError(error, errorMessage, state);
    for (final Configuration configuration : configurations) {
      if (configuration.isRoom()) {
        presenter.state.currentState.project.hideRoomConfiguration();
      }
    }
    presenter.addConfigurations(configurations);
  }

  /**
   * The state is recomputed only when no project addition is pending. The dialogs are closed
   * either way, and the report carries both the current state and the state being loaded.
   */
  private void handleRemoveError(final Throwable error, final ProjectState state) {
    if (depth <= 0) {
      updateLoadingState();
    }
    presenter.dialogs.endAllStates();
    AppController.getSettings().onReport(
        ReportBuilder.warning(error)
            .withMessage(Model.instance().text(Strings.ERROR_ON_MODEL_REMOVE))
            .withConfigurationEntry(presenter.state.currentState)
            .withConfigurationEntry(state)
            .report);
  }

  /**
   * Change the Mode3d before loading state if necessary
   *
   * @param state State to check mode3d from
   * @return True if the 3D mode is changed, else False
   */
  @SuppressWarnings("unchecked")
  private boolean switchToMode3d(final ProjectState state) {
    // The mode has three sources: an explicit mode3d, a clean load resolving its mode, or a
    // whitepage draft on a load that is not clean. For clean loads, capture environments mark the
    // state dirty even when the mode stays the same.
    Mode3d newModeRendering;
    if (state.mode3d.isPresent()) {
      // If asked explicitly, we do change loading mode
      newModeRendering = state.mode3d.get();
    } else if (state.loadMode.isClean()) {
      // Else we are cleaning, so we look at the project type and do some check
      newModeRendering = com.talrerel.osmose.core.loader.ConfigurationLoader.resolveMode(state);

      switch (state.project.environment().type()) {
        case SERVER_CAPTURE:
        case USER_CAPTURE:
        case WHITEPAGE_CAPTURE:
          presenter.state.dirty = true;
          break;
        case ROOM_3D:
        case WHITEPAGE_DRAFT:
          break;
        default:
          // For other environment types, the resolved mode is dropped unless the current or the
          // resolved mode needs a specific environment.
          if (!presenter.state.mode.needsSpecificEnvironment()
              && !newModeRendering.needsSpecificEnvironment()) {
            newModeRendering = null;
          }
          break;
      }
    } else {
      // Else, only a white page draft may change the mode
      switch (state.project.environment().type()) {
        case WHITEPAGE_DRAFT:
          newModeRendering = com.talrerel.osmose.core.loader.ConfigurationLoader.resolveMode(state);
          break;
        default:
          newModeRendering = null;
          break;
      }
    }

    // Apply new loading mode
    final boolean reboot;
    // For example, with current mode A and resolved mode B, mode3d is cleared, the state is stored
    // as pending, setMode runs and true is returned, and loadIn3d then stops. The same mode, or no
    // mode, returns false.
    if ((newModeRendering != null) && (newModeRendering != presenter.state.mode)) {
      // mode3d is cleared so the reload started by setMode does not switch again, and the
      // state waits in pendingState.
      state.mode3d = Optional.absent();
      presenter.state.pendingState = state;
      presenter.setMode(newModeRendering);
      reboot = true;
    } else {
      reboot = false;
    }
    return reboot;
  }

  /**
   * A valid mask becomes the engine texture, loaded from its image file, which must be present.
   * Otherwise the texture is set to null.
   */
  public static void showCapture(final BaseCapture capture) {
    EngineCommands.setTexture(
        e -> AppController.getSettings().onReport(ReportBuilder.error(e).report),
        capture.mask().isValid() ? new Pixmap(new FileHandle(capture.mask().maskAsImage.get()))
                                 : null);
  }

  /**
   * Apply the project state through the current capture handler.
   *
   * @param state Project state to apply.
   */
  private boolean applyProjectState(final ProjectState state) {
    // Overlay errors are reported but do not stop loading. The method returns false in every case.
    try {
      presenter.captureHandlers.getDisplay().showOverlay(state);
    } catch (final Exception e) {
      // Handle capture application errors.
      handleModelError(e, Strings.ERROR_PROJECT_INVALID, state);
    }

    return false;
  }

  /**
   * Remove models from the 3D engine.
   *
   * @param state Project state to handle.
   * @return True if loading ends once removals complete.
   */
  private boolean handleRemovals(final ProjectState state) {
    // Returns true only for furniture-changing loads that are not additive. In that case
    // finishLoading is called here: after the last removal completes, or at once when nothing is
    // removed.
    boolean waitingForRemovals = false;
    // Handle 3D models removals and 3D NODES when modifying them
    if (state.loadMode.changesFurnitures()) {
      // Initialize input configurations to remove from 3D engine.
      final List<Configuration> configurationsToRemove = Lists.newArrayList();
      if (!state.loadMode.isAdditive()) {
        waitingForRemovals = true;
      } else {
        waitingForRemovals = false;
      }
      // A clean load removes every current configuration. Otherwise only the current room is
      // removed, when isRoomVisible holds.
      if (state.loadMode.isClean()) {
        // If it's the clean mode, remove everything
        configurationsToRemove.addAll(
            presenter.state.currentState.project.allConfigurations());
      } else {
        final Optional<Configuration> hiddenConfiguration =
            presenter.state.currentState.project.roomConfiguration(false);
        // isRoomVisible already requires the current room to be present, so get() has a value.
        if (isRoomVisible(presenter.state.mode, presenter.state.currentState, state)) {
          configurationsToRemove.add(hiddenConfiguration.get());
        }
      }

      // Remove specific configurations if clean of room
      if (state.loadMode.isNegative()) {
        // Negative loads also remove the configurations listed in the state.
        configurationsToRemove.addAll(state.configurations);
      }

      // Update model on scene
      final boolean hasToReplace = state.loadMode.isReplacement();
      if (!configurationsToRemove.isEmpty()) {
        // Only the last call carries a completion. With three configurations, indices 0 and 1 pass
        // null, and index 2 triggers finishLoading when waiting.
        for (int index = 0; index < configurationsToRemove.size(); index++) {
          final long configurationId = configurationsToRemove.get(index).instanceId();
          // notify end of callback
          if (index == configurationsToRemove.size() - 1) {
            final boolean finishOnRemoval = waitingForRemovals;

            EngineCommands.showInstance(
                null, configurationId, -1, hasToReplace,
                () -> {
                  if (finishOnRemoval) {
                    finishLoading(state);
                  }
                },
                e -> handleRemoveError(e, state));
          } else {

            EngineCommands.showInstance(
                null, configurationId, -1, hasToReplace,
                null, e -> handleRemoveError(e, state));
          }
        }
      } else {
        // Finish removal if not called.
        if (waitingForRemovals) {
          finishLoading(state);
        }
      }
    }
    return waitingForRemovals;
  }

  /**
   * All four conditions must hold: the old project has a room, the mode shows rooms, the load is
   * additive, and the new project has a room.
   */
  private static boolean isRoomVisible(final Mode3d currentMode, final ProjectState oldState,
      final ProjectState newState) {
    final Optional<Configuration> newHidden = newState.project.roomConfiguration(false);
    return oldState.project.roomConfiguration(false).isPresent()
           && currentMode.displayRoomConfiguration()
           && newState.loadMode.isAdditive()
           && newHidden.isPresent();
  }

  /**
   * Re-enqueue additions.
   *
   * @param state Project state to handle.
   * @return True if pending additions are pending.
   */
  private boolean handleAdditions(final ProjectState state) {
    // Only additive, furniture-changing loads with cached scene content add anything. A true
    // result means finishLoading will come from an engine completion.
    boolean waitingForAdditions = false;
    // Handle 3D models additions when in additive mode and changing furnitures
    if (state.loadMode.isAdditive() && state.loadMode.changesFurnitures()) {
      final SceneChanges sceneChanges = this.presenter.state
                                            .partCache;
      // Add elements to scene
      if (sceneChanges.hasContent()) {
        // Initialise
        waitingForAdditions = true;
        // depth is clamped at 0 before the increment, so earlier direct finishLoading calls that
        // pushed it negative do not hide this pending addition.
        this.depth = Math.max(
            0, // Minimal value
            this.depth);
        this.depth++;

        // Collects a copy of the current room when it is shown and differs from the new one. The
        // list is only used by handleModelErrorAndHide, to hide and re-add that room after a
        // failure.
        final List<Configuration> configurations = Lists.newArrayList();
        // Determine if room should be hidden
        if (isRoomVisible(presenter.state.mode, presenter.state.currentState, state)
            && (!presenter.state.currentState.project.roomConfiguration(false).get()
                    .equals(state.project.roomConfiguration(false).orNull()))) {
          configurations.add(
              presenter.state.currentState.project.roomConfiguration(false).get().copy());
        }

        // Add models if present
        if (sceneChanges.hasModels()) {
          final boolean hasToReplace = state.loadMode.isReplacement();
          final EngineCommands.Completion imageToSceneCallback;
          // The completion follows the same pattern as addPart: finishLoading runs once, after the
          // interactive batch when there is one, otherwise after the plain batch.
          if (sceneChanges.hasInteractiveModels()) {
            imageToSceneCallback = null;
          } else {
            imageToSceneCallback = () -> finishLoading(state);
          }
          EngineCommands.addImage(sceneChanges.models, hasToReplace, imageToSceneCallback,
              e -> handleModelErrorAndHide(e, Strings.ERROR_ON_MODEL, state, configurations));
        }

        // Add interactive models if present
        if (sceneChanges.hasInteractiveModels()) {
          EngineCommands.addInteractiveImage(sceneChanges.extendedModels, () -> finishLoading(state),
              e -> handleModelErrorAndHide(e, Strings.ERROR_ON_MODEL, state, configurations));
        }
      }
    }
    return waitingForAdditions;
  }

  /**
   * Apply the loaded state once model loading completes.
   *
   * @param state Loaded project state.
   */
  private void finishLoading(final ProjectState state) {
    // Decrement loading state
    depth--;

    // Look for update
    switch (this.state) {
      // Every call first decrements depth, including direct calls with no matching increment. In
      // LOADING_DATA, the state is applied to the presenter but no engine work is started.
      case LOADING_DATA: // No model displayed yet.
        // Stop loading state
        presenter.state.applyState(state);

        // Recalculate loading status
        this.state = ConfiguratorState.LOADING_DATA;
        break;
      case LOADING_IN_3D:
        // The state is recomputed only for the last pending addition. Earlier completions keep
        // LOADING_IN_3D.
        if (depth <= 0) {
          // Update loading state
          updateLoadingState();
        } else {
          this.state = ConfiguratorState.LOADING_IN_3D;
        }

        // Stop loading state
        final ArStateMachine arStateMachine = presenter.cameraState;
        presenter.state.applyState(state);

        // AR update if in 360_DEMO
        if (AppController.getPricingService().isResumed()
            && AppController.getPricingService().getState().loadingState.equals(
                   ArStateMachine.ViewState.WAITING_FOR_FURNITURE_360)) {
          // The view moves to VIEW_360_OPENED only when the pricing service is resumed and its
          // loading state is waiting for the 360 furniture.
          arStateMachine.setViewState(ArStateMachine.ViewState.VIEW_360_OPENED);
        }

        // Post AFTER treatment
        presenter.externalState.put(EditorPresenter.StateKey.STATE_TO_LOAD, presenter.state.currentState);

        // The loading dialog is resumed only once the last pending addition has finished.
        if (depth <= 0) {
          presenter.dialogs.resumeLoading();
        }

        boolean doPoicAutomatically = AppController.getSettings().getBooleanSetting(
            AppSettings.BooleanSetting.ENABLE_POIC_AT_STARTUP);
        // Start POI creation in 3D engine.
        if (doPoicAutomatically) {
          // The setting takes effect only for clean loads of a fresh state.
          if (state.loadMode.isClean() && state.isFresh) {
            doPoicAutomatically = true;
          } else {
            doPoicAutomatically = false;
          }
        }

        // Rendering starts at once, and the toolbox is shown on the io scheduler after a zero
        // delay. Storing the disposable under a string key lets a later load replace it.
        if (doPoicAutomatically) {
          EngineCommands.startRendering();
          final io.reactivex.Completable completed = io.reactivex.Completable.complete();
          final TimeUnit unit = TimeUnit.MILLISECONDS;
          final Scheduler scheduler = io.reactivex.schedulers.Schedulers.io();
          final io.reactivex.Completable delayed = completed.delay(0, unit, scheduler);
          final io.reactivex.functions.Action enablePoic = () -> presenter.toolbox.setDisplayed(true, true);
          final io.reactivex.disposables.Disposable observer = delayed.subscribe(enablePoic);
          presenter.subscriptions.replace("POIC_ENABLING_STARTUP", observer);
        } else if (presenter.state.mode.useCamera()) {
          // Nothing to do when the camera is used
        } else if (presenter.state.currentState.hasContent()) {
          // Without POI creation, and in a mode that does not use the camera, a state with content
          // renders and is scaled in demo mode. Outside demo mode, rendering stops.
          final boolean isDemo = AppController.getSettings().isDemoMode();

          if (isDemo) {
            EngineCommands.setScale(presenter.state.scale);
            EngineCommands.startRendering();
          } else {
            EngineCommands.stopRendering();
          }
        }
        break;
      default:
        // Completions that arrive in other states, for example after reset, are reported, and the
        // state is not applied.
        AppController.getSettings().onReport(
            ReportBuilder.error(new IllegalStateException(
                      "ConfiguratorModel.onStateLoaded() called when model state = "
                      + this.state.toString()))
                .withConfigurationEntry(presenter.state.currentState)
                .report);
        break;
    }
  }
}
