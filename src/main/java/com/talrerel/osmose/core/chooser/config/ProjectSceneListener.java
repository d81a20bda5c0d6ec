/*
 * Relays scene controller events to the listeners, toolbox, state, loader and capture handlers
 * held by a ProjectPresenter. Most callbacks fan out to one of the owner's listener lists. The
 * opacity and rotation callbacks go to the engine, and capture updates save the capture and may
 * reload the project state. It keeps no state beyond the owner reference, so every callback reads
 * the owner's current fields at the time of the call.
 */
package com.talrerel.osmose.core.chooser.config;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.SceneController;
import com.talrerel.osmose.core.listener.AccessoryListener;
import com.talrerel.osmose.core.listener.DrawingListener;
import com.talrerel.osmose.core.listener.ModeListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.listener.RefreshListener;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.UserCaptures;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;

import java.util.Collection;

final class ProjectSceneListener implements SceneController.SceneListener {
  /**
   * Shared owner whose listeners, state, toolbox, loader and capture handlers are read by the
   * callbacks.
   */
  final ProjectPresenter owner;

  ProjectSceneListener(final ProjectPresenter owner) {
    this.owner = owner;
  }

  @Override
  public final void onCleared() {
    for (final ModeListener sceneListener : owner.listeners.modeListeners) {
      sceneListener.start();
    }
  }

  public final void onReset() {
    // The toolbox and room are hidden only when the owner is resumed, the mode uses the camera and
    // the AR state is not AR_FOLLOWING. The mode listeners are reset in every case.
    if (owner.resumed && owner.state.mode.useCamera()
        && !owner.state.arState.equals(TrackingObservables.ArState.AR_FOLLOWING)) {
      owner.toolbox.setDisplayed(false, true);
      owner.toolbox.setRoomVisible(false, true);
    }
    for (final ModeListener modeListener : owner.listeners.modeListeners) {
      modeListener.reset();
    }
  }

  public final void onCancel() {
    for (final ModeListener modeListener : owner.listeners.modeListeners) {
      modeListener.cancel();
    }
  }

  public final void onConfirm() {
    for (final ModeListener modeListener : owner.listeners.modeListeners) {
      modeListener.confirm();
    }
  }

  public final void onClose() {
    for (final ModeListener modeListener : owner.listeners.modeListeners) {
      modeListener.close();
    }
  }

  @Override
  public final void onConfigurationChanged(final long source, final long target) {
    // Nothing is sent when the engine is unavailable. The flag passed is the negation of
    // isInstanceOpaque, so an opaque instance gives false. Engine errors are reported with the
    // current state entry attached.
    if (EngineCommands.isAvailable()) {
      EngineCommands.applyOpacity(
          error -> AppController.getSettings()
              .onReport(ReportBuilder.error(error)
                      .withConfigurationEntry(owner.state.currentState).report),
          !owner.state.isInstanceOpaque(source, target), source, target);
    }
  }

  @Override
  public final void onInstanceRotationChanged(final long source, final long target) {
    if (EngineCommands.isAvailable()) {
      // Unlike the opacity callback, the rotation flag is passed through without negation.
      EngineCommands.applyRotation(
          error -> AppController.getSettings()
              .onReport(ReportBuilder.error(error)
                      .withConfigurationEntry(owner.state.currentState).report),
          owner.state.isInstanceRotated(source, target), source, target);
    }
  }

  public final void onDrawingStarted() {
    for (final DrawingListener boardListener : owner.listeners.drawingListeners) {
      boardListener.begin();
    }
  }

  @Override
  public final void onProjectChanged(
      final Project project, final boolean loading, final Collection<Configuration> liveConfigurations,
      final Collection<Configuration> orphanConfigurations,
      final Collection<Configuration> removedConfigurations) {
    // The view-state service is updated first, then each project listener receives the loading
    // flag, and any scene refresh runs after both.
    AppController.getViewStateService().updateProject(
        project, liveConfigurations,
        orphanConfigurations, removedConfigurations,
        owner.state::updateProject,
        owner::onProjectDeleted
    );
    for (final ProjectListener projectListener : owner.listeners.projectListeners) {
      projectListener.setLoading(loading);
    }
    // A change that only selects furniture skips the scene refresh.
    if (!loading) {
      owner.refreshScene();
    }
  }

  @Override
  public final void onSelectionChanged(final Optional<Configuration> configuration) {
    owner.refreshScene();
  }

  @Override
  public final void onItemsChanged() {
    owner.toolbox.refreshMultiSelection();
  }

  @Override
  public final void onRefresh() {
    for (final RefreshListener refreshListener : owner.listeners.refreshListeners) {
      refreshListener.refresh();
    }
  }

  @Override
  public final void onEnvironmentCleared() {}

  @Override
  public final void onPartsChanged() {}

  /**
   * A new mode starts the drawing listeners (the GL fragment switches its render mode, the screen its
   * controls, the toolbox closes).
   */
  @Override
  public final void onModeChanged() {
    onDrawingStarted();
  }

  @Override
  public final void onArStateChanged() {}

  /**
   * A new view step (e.g. the white page found on the photo): the screen shows its feedback.
   */
  @Override
  public final void onViewStateChanged() {
    onRefresh();
  }

  @Override
  public final void onElementStatusChanged(final SceneController.ElementLoadStatus elementLoadStatus) {
    for (final AccessoryListener toolbarListener : owner.listeners.accessoryListeners) {
      toolbarListener.showReport(elementLoadStatus);
    }
  }

  @Override
    public final void onCaptureUpdated(final BaseCapture capture, final boolean persist) {
    // attributes stays null for any mode other than WHITEPAGE_EDITOR, ERASER and EXPOSURE_FIX, and
    // in that case the capture is neither saved nor persisted.
    CaptureManager.CaptureAttribute[] attributes = null;
    switch (owner.state.mode) {
      case WHITEPAGE_EDITOR:
        attributes = new CaptureManager.CaptureAttribute[] {
            CaptureManager.CaptureAttribute.ORIGINAL_PHOTO, CaptureManager.CaptureAttribute.CAMERA_PARAMETERS};
        break;
      case ERASER:
      case EXPOSURE_FIX:
        attributes = new CaptureManager.CaptureAttribute[] {CaptureManager.CaptureAttribute.PHOTO};
        break;
      default:
    }
    if (attributes != null) {
      AppController.getViewStateService()
              .saveBaseCapture(capture, attributes, owner::onProjectDeleted);
      // The capture is saved for every handled mode, and persist only adds the type-specific step
      // below.
      if (persist) {
        // Types other than USER and WHITEPAGE throw IllegalArgumentException, but only on this
        // persist path, after the capture has already been saved.
        switch (capture.type()) {
          case USER: {
            // The live state is marked dirty before the copy is built and handed to the loader.
            owner.state.dirty = true;
            // Merge the new capture into a copy of the current state, then load that copy.
            final ProjectState updated = owner.state.currentState.duplicate();
            final UserCaptures captures = new UserCaptures();
            // Existing user captures are copied into a fresh set before project.clear(), merged
            // with the new capture, and added back after the environment type and load mode are
            // set.
            updated.project.environment().userCaptures().copyIn(captures);
            // The incoming capture is cast to UserCapture and merged as a one-element set.
            captures.merge(Sets.newHashSet(new UserCapture[] {(UserCapture) capture}));
            updated.project.clear();
            updated.project.environment().setType(EnvironmentType.USER_CAPTURE);
            updated.loadMode = ProjectState.LoadMode.UPDATE_CAPTURE;
            updated.project.environment().userCaptures().add(captures.all());
            owner.loader.loadProjectState(updated);
            break;
          }
          case WHITEPAGE:
            // A white page capture is shown through the capture handler, and no project state is
            // reloaded.
            owner.captureHandlers.whitePage
                .showWhitePage((WhitePageCapture) capture);
            break;
          default:
            throw new IllegalArgumentException("Unsupported capture type : " + capture.type());
        }
      }
    }
  }

  @Override
  public final void onRoomConfigurationChanged(final Optional<Configuration> earlier) {
    // True when earlier.isPresent() is false or the earlier configuration is a room.
    final boolean isRoomChoice = !earlier.isPresent() || earlier.get().isRoom();
    // The toolbox is hidden when the current state has no configurable selection or the earlier
    // configuration is absent or a room. Example: an absent earlier gives isRoomChoice true, so
    // both the toolbox and the room are hidden.
    if (!owner.state.currentState.hasConfigurableSelection() || isRoomChoice) {
      owner.toolbox.setDisplayed(false, true);
    }
    // The room stays visible only for one furniture selection that is not a room choice and whose
    // resolveSingleConfiguration().isPresent() is true.
    if (!owner.state.currentState.isSingleFurnitureSelection() || isRoomChoice || !owner.state.currentState.resolveSingleConfiguration().isPresent()) {
      owner.toolbox.setRoomVisible(false, true);
    }
    // Drawing listeners are finished in every case, after the toolbox and room flags are settled.
    for (final DrawingListener drawingListener : owner.listeners.drawingListeners) {
      drawingListener.finish();
    }
  }
}
