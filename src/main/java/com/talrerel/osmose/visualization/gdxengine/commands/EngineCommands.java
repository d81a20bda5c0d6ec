package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.LongArray;
import com.google.common.annotations.GwtIncompatible;
import com.talrerel.events.Observable;
import com.talrerel.events.ObservableValue;
import com.talrerel.events.Publisher;
import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.AddViewerModeAction;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.BackupCameraCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.CapturePoseCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ConfigPoiColorCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.DisablePoiMobilityCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.DisplaySceneScaleCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.EditorClearCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.EditorGetMaskCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.EditorGetResultCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.EditorLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.EditorRedoCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.EditorUndoCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.EnableFurnitureAdjustmentCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.FreezeModeCheck;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.InfoPoiCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.LineEditorClearCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.LineEditorLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.LineEditorValidateCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.LoadModelFilesAction;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.LoadParamCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.MagnetismCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.MaskLoader;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.MultiFurnitureCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.MultiSelectionCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.PostFilterCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ResetCameraCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.RestoreCameraCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.RotateTextureCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ScreenDimensionCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ScreenshotCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SelectionColorCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetCameraCollisionCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetCameraRangeCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetContrastCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetLightDirectionCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetLuminosityCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetOpacityCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetPhysicsCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetPoiModeCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetRenderOptionCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetSaturationCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetSceneFlagCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetSceneIndexCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetSceneQualityCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetSceneScaleCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetWhitePageSizeCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetZoomCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ShowPoiInfoCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SwitchModeCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.UnloadCommand;
import com.talrerel.osmose.visualization.gdxengine.geometry.ExtendedInfoText;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.ExceptionBus;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CaptureCameraData;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ExtendedModel3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene.gesture.GestureEvent;
import com.talrerel.osmose.visualization.gdxengine.scene.label.SceneLabel;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener;
import com.talrerel.osmose.visualization.gdxengine.scene.pointer.PointerEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Static front end over the single CommandFactory.instance. Most methods build a command bound to
 * instance.context, set its fields, and push it onto the factory's chain. Nothing here checks that
 * the factory exists, so a command method called while it is null throws NullPointerException.
 */
public final class EngineCommands {
  /** check if command factory is available */
  public static boolean isAvailable() {
    // Check this before any command method. Those dereference the factory without a guard, while
    // most observe methods turn a missing link into null.
    return CommandFactory.instance != null;
  }

  /** stop rendering on chain update */
  public static void stopRendering() {
    final CommandFactory instance = CommandFactory.instance;
    // Passes false to the same deferred factory call that startRendering passes true to.
    instance.createDeferred(false);
  }

  /** start rendering on chain update */
  public static void startRendering() {
    final CommandFactory instance = CommandFactory.instance;
    instance.createDeferred(true);
  }

  /** attach error listener from info text to chain */
  @GwtIncompatible
  public static void showInfo(
      final ErrorListener onError, final ExtendedInfoText infoText
  ) {
    CommandFactory.instance.createAttach(onError, infoText);
  }

  /**
   * check if models is valid and load chain to load model files
   * @param modelFiles list of model files
   * @param align hint if model must be vertically aligned
   * @param onComplete completion callback
   * @param onError error callback
   */
  @GwtIncompatible
  public static void loadModels(
      final List<Model3D<File>> modelFiles,
      final boolean align,
      final Completion onComplete,
      final ErrorListener onError
  ) {
    // Only FileNotFoundException is caught and sent to onError. Any other exception reaches the
    // caller.
    try {
      final CommandFactory instance = CommandFactory.instance;
      // A null list is reported through onError and nothing is pushed.
      if (modelFiles == null) {
        throw new FileNotFoundException("Model3D files list is null");
      }
      final LoadModelFilesAction loadCommand =
          new LoadModelFilesAction(instance.context);
      loadCommand.autoAlign = align;
      loadCommand.setCallbacks(onComplete, onError);
      // Validation and collection happen in one pass. One bad entry aborts the whole load, and
      // models already added are dropped with the unpushed command.
      for (final Model3D<File> modelFile : modelFiles) {
        final File file = modelFile.first;
        // Shade-type entries skip the file check, so they may carry a null or unnamed file.
        if (modelFile.type != Model3D.Type.shade) {
          if (modelFile.type != Model3D.Type.shade) {
            // An entry is rejected when its file is null or has an empty name.
            if (file == null || file.getName().isEmpty()) {
              throw new FileNotFoundException("Model3D file is null");
            }
          }
        }
        loadCommand.addModel(modelFile);
      }
      // The command is pushed only after every entry has passed the check.
      instance.push(loadCommand);
    } catch (FileNotFoundException e) {
      onError.onError(e);
    }
  }

  /**
   * check if models is valid and load chain to load model params
   * @param modelFiles list of model params files
   * @param onComplete completion callback
   * @param onError error callback
   */
  public static void loadModelParams(
      final List<ExtendedModel3D<File>> modelFiles,
      final Completion onComplete,
      final ErrorListener onError
  ) {
    // Follows the same rules as loadModels: a null list or a bad non-shade file goes to onError,
    // and then nothing is pushed.
    try {
      final CommandFactory instance = CommandFactory.instance;
      if (modelFiles == null) {
        throw new FileNotFoundException("ModelParam files list is null");
      }
      final LoadParamCommand loadCommand =
          new LoadParamCommand(instance.context);
      loadCommand.setCallbacks(onComplete, onError);
      // As in loadModels, one invalid entry discards the entries added before it.
      for (final ExtendedModel3D<File> modelFile : modelFiles) {
        final File file = modelFile.first;
        if (modelFile.type != Model3D.Type.shade) {
          if (modelFile.type != Model3D.Type.shade) {
            if (file == null || file.getName().isEmpty()) {
              throw new FileNotFoundException("ModelParam file is null");
            }
          }
        }
        loadCommand.addModel(modelFile);
      }
      instance.push(loadCommand);
    } catch (FileNotFoundException e) {
      onError.onError(e);
    }
  }

  /** load chain to unload model */
  public static void unload(
      final String accessoryType,
      final long furnitureId,
      final long anchorId,
      final boolean alignVertical,
      final Completion onComplete,
      final ErrorListener onError
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final UnloadCommand command = new UnloadCommand(instance.context);
    // The alignVertical argument is what sets replaceAll.
    command.replaceAll = alignVertical;
    command.setCallbacks(onComplete, onError);
    command.accessoryType = accessoryType;
    command.furnitureId = furnitureId;
    command.anchorId = anchorId;
    instance.push(command);
  }

  /** reset assets and reset library */
  public static void clearScene() {
    final CommandFactory instance = CommandFactory.instance;
    // The reset is built by the factory itself and gets no callbacks.
    instance.createReset();
  }

  /** observe current selection */
  public static ObservableValue<LongArray> observeSelection() {
    // This and the other guarded observe methods return null when the factory or any link in the
    // field chain is null. Callers must check for null before subscribing.
    Observable<LongArray> observable;
    try {
      observable = CommandFactory.instance
          .context
          .itemManager
          .swapper.selection;
    } catch (NullPointerException npe) {
      observable = null;
    }
    return observable;
  }

  /** observe current model layer changes */
  public static ObservableValue<ItemManager.ModelUpdate> observeLayers() {
    Observable<ItemManager.ModelUpdate> observable;
    try {
      observable = CommandFactory.instance
          .context
          .itemManager
          .modelUpdates;
    } catch (NullPointerException npe) {
      observable = null;
    }
    return observable;
  }

  /**
   * Returns the helper's enabled publisher, or null when any link in the chain is missing.
   */
  public static ObservableValue<Boolean> observeEnabled() {
    Publisher<Boolean> publisher;
    try {
      publisher = CommandFactory.instance
          .context
          .itemManager
          .helper
          .enabled;
    } catch (NullPointerException npe) {
      publisher = null;
    }
    return publisher;
  }

  /** observe snapshot pixmap */
  public static ObservableValue<Pixmap> observeSnapshot() {
    Publisher<Pixmap> publisher;
    try {
      publisher = CommandFactory.instance
          .context
          .textureSource.texture;
    } catch (NullPointerException npe) {
      publisher = null;
    }
    return publisher;
  }

  /** observe bounds transforms of the projections of every poi on the screen */
  public static ObservableValue<PoiPicker.ProjectedItem> observeBounds() {
    // Unlike most observers here, this one does not catch NullPointerException. It throws when the
    // factory or the item manager chain is not set up yet.
    return CommandFactory.instance
        .context
        .itemManager
        .updater.projectedItems;
  }

  /** observe poi infos */
  public static ObservableValue<PoiPicker.PoiInfo> observeSelectionBounds() {
    // Unguarded like observeBounds: an incomplete chain throws instead of returning null.
    return CommandFactory.instance
        .context
        .itemManager
        .updater.poiInfos;
  }

  /** observe camera direction data */
  public static ObservableValue<CameraDirectionData> observeModelState() {
    // Returns the camera direction publisher, or null if the factory or its context is missing.
    Publisher<CameraDirectionData> publisher;
    try {
      publisher = CommandFactory.instance
          .context
          .cameraDirection;
    } catch (NullPointerException npe) {
      publisher = null;
    }
    return publisher;
  }

  /**
   * Returns the scene options' shadow observable, or null when any link in the chain is null.
   */
  public static ObservableValue<Boolean> observeShadows() {
    Observable<Boolean> observable;
    try {
      observable = CommandFactory.instance
          .context
          .sceneOptions
          .shadows;
    } catch (NullPointerException npe) {
      observable = null;
    }
    return observable;
  }

  /**
   * Returns the scene options' grid observable, or null when any link in the chain is null.
   */
  public static ObservableValue<Boolean> observeGrid() {
    Observable<Boolean> observable;
    try {
      observable = CommandFactory.instance
          .context
          .sceneOptions.grid;
    } catch (NullPointerException npe) {
      observable = null;
    }
    return observable;
  }

  /** send load command to show poi info */
  public static void showPoiInfo(
      final ErrorListener onError, final long id, final boolean hover
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final ShowPoiInfoCommand cmd = new ShowPoiInfoCommand(instance.context);
    cmd.poiId = id;
    // The hover flag becomes the command's enabled field. Only the error callback is wired.
    cmd.enabled = hover;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** send delayed info poi command */
  public static void showPoiInfoDelayed(
      final ErrorListener onError, final long id, final boolean hover
  ) {
    final CommandFactory instance = CommandFactory.instance;
    // The delayed variant is built inside the factory from the same arguments as showPoiInfo.
    instance.createDelayed(onError, id, hover);
  }

  /** send empty info poi command */
  public static void addEmptyLayer() {
    final CommandFactory instance = CommandFactory.instance;
    // Pushed with no fields and no callbacks set.
    instance.push(new InfoPoiCommand(instance.context));
  }

  /** send magnetism command */
  public static void setMagnetism(
      final ErrorListener onError, final boolean enabled
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final MagnetismCommand cmd = new MagnetismCommand(instance.context);
    cmd.enabled = enabled;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** send add viewer mode command */
  public static void setAddViewerMode(
      final ErrorListener onError, final boolean enabled
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final AddViewerModeAction cmd =
        new AddViewerModeAction(instance.context);
    cmd.enabled = enabled;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set current scene quality */
  public static void setIndex(final int sceneIndex) {
    final CommandFactory instance = CommandFactory.instance;
    final SetSceneQualityCommand cmd =
        new SetSceneQualityCommand(instance.context);
    cmd.setCallbacks(null, null);
    // The index is stored as the quality value. Both callbacks are null, so the caller hears
    // nothing back.
    cmd.quality = sceneIndex;
    instance.push(cmd);
  }

  /** set current environment luminosity */
  public static void setScale(final float scale) {
    final CommandFactory instance = CommandFactory.instance;
    final SetLuminosityCommand cmd =
        new SetLuminosityCommand(instance.context);
    // The scale argument becomes the luminosity. No callbacks are set.
    cmd.luminosity = scale;
    instance.push(cmd);
  }

  /** set current environment saturation */
  public static void setOpacity(final float opacity) {
    final CommandFactory instance = CommandFactory.instance;
    final SetSaturationCommand cmd =
        new SetSaturationCommand(instance.context);
    // The opacity argument becomes the saturation. No callbacks are set.
    cmd.saturation = opacity;
    instance.push(cmd);
  }

  /** set current environment contrast */
  public static void setSpeed(final float speed) {
    final CommandFactory instance = CommandFactory.instance;
    final SetContrastCommand cmd =
        new SetContrastCommand(instance.context);
    // The speed argument becomes the contrast. No callbacks are set.
    cmd.contrast = speed;
    instance.push(cmd);
  }

  /** set current environment light direction */
  public static void setPosition(final Vector3 position) {
    final CommandFactory instance = CommandFactory.instance;
    final SetLightDirectionCommand cmd =
        new SetLightDirectionCommand(instance.context);
    // The position vector is used as the light direction. No callbacks are set.
    cmd.direction = position;
    instance.push(cmd);
  }

  /** set current post filter */
  public static void setPostFilter(
      final ErrorListener onError,
      final boolean overrideShading,
      final boolean overrideColor,
      final int postFilterId
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final PostFilterCommand cmd = new PostFilterCommand(instance.context);
    // Reset is the inverse of overrideShading: passing false for overrideShading requests a reset.
    cmd.reset = !overrideShading;
    // Animation, preview-only and persistence are always off for filters set through this entry
    // point.
    cmd.animated = false;
    cmd.filterType = postFilterId;
    cmd.overrideColor = overrideColor;
    cmd.previewOnly = false;
    cmd.persistent = false;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set current render mode to mode */
  @GwtIncompatible
  public static void switchMode(
      final Completion onComplete,
      final ErrorListener onError,
      final RenderModeManager.RenderMode mode,
      final Resettable resettable
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final SwitchModeCommand cmd =
        new SwitchModeCommand(instance.context);
    cmd.mode = mode;
    // The Resettable goes to the command as its settings, alongside the target mode.
    cmd.settings = resettable;
    cmd.setCallbacks(onComplete, onError);
    instance.push(cmd);
  }

  /** capture current pose */
  @GwtIncompatible
  public static void capturePose(final ErrorListener onError) {
    final CommandFactory instance = CommandFactory.instance;
    final CapturePoseCommand cmd =
        new CapturePoseCommand(instance.context);
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set captured camera data */
  @GwtIncompatible
  public static void freeze(
      final ErrorListener onError, final CameraDirectionData cameraData
  ) {
    final CommandFactory instance = CommandFactory.instance;
    // Uses the same command as freezeCamera, but takes camera data already in direction form and
    // reports errors to the caller.
    final FreezeModeCheck cmd = new FreezeModeCheck(instance.context);
    cmd.freezeTarget = cameraData;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** convert and set captured camera data */
  @GwtIncompatible
  public static void freezeCamera(final CaptureCameraData data) {
    final CommandFactory instance = CommandFactory.instance;
    final FreezeModeCheck cmd = new FreezeModeCheck(instance.context);
    // Converts a captured camera into direction data: it copies the rotation and transforms the
    // default forward and up axes.
    CameraDirectionData cameraData = new CameraDirectionData();
    cameraData.rotation.set(data.rotation);
    // The default camera looks down -Z with +Y up. Both axes are mapped through the captured
    // transform.
    cameraData.forward.set(0.0f, 0.0f, -1.0f).mul(data.transform);
    cameraData.up.set(0.0f, 1.0f, 0.0f).mul(data.transform);
    // field of view converted from radians to degrees
    cameraData.fov =
        (float) (
            2.0 * Math.atan(data.height / (2.0f * data.distance))
        )
        * 57.295776f;
    // rotate by -90 degrees around the x axis
    final Quaternion quaternion = new Quaternion();
    // The same quarter turn about X is applied to rotation, forward and up, so the three stay
    // consistent with each other.
    quaternion.setFromAxis(1.0f, 0.0f, 0.0f, -90.0f);
    cameraData.rotation.mul(quaternion);
    // Forward and up are normalised only here, after both transforms, so any scale in the captured
    // transform does not reach the stored axes.
    cameraData.forward.mul(quaternion).nor();
    cameraData.up.mul(quaternion).nor();
    cameraData.aspect = data.aspect;
    cmd.freezeTarget = cameraData;
    // No callbacks are set, so a failure here is not reported to the caller.
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** load mask in mask loader */
  @GwtIncompatible
  public static void loadMask(final ErrorListener onError, final Pixmap mask) {
    final CommandFactory instance = CommandFactory.instance;
    final MaskLoader cmd = new MaskLoader(instance.context);
    cmd.mask = mask;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** force opacity to specified value */
  @GwtIncompatible
  public static void setOpacityAnimated(
      final ErrorListener onError,
      final boolean opaque,
      final long furnitureId,
      final long startTime
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final SetOpacityCommand cmd = new SetOpacityCommand(instance.context);
    cmd.enabled = opaque;
    cmd.furnitureId = furnitureId;
    cmd.startTime = startTime;
    // Always pushed non-reversed, and the caller's start time is passed through.
    cmd.reversed = false;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** force texture rotation to specified value */
  @GwtIncompatible
  public static void rotateTexture(
      final ErrorListener onError,
      final boolean rotateTexture,
      final long furnitureId,
      final long startTime
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final RotateTextureCommand cmd =
        new RotateTextureCommand(instance.context);
    cmd.enabled = rotateTexture;
    cmd.furnitureId = furnitureId;
    cmd.startTime = startTime;
    // As with opacity, the rotation runs non-reversed from the given start time.
    cmd.reversed = false;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** add texture to editor process chain */
  @GwtIncompatible public static void
      addNamedImage(final Pixmap image, final String type) {
    final CommandFactory instance = CommandFactory.instance;
    final EditorLoadCommand cmd = new EditorLoadCommand(instance.context);
    // The image is loaded into the editor under the name given by type. No callbacks are set.
    cmd.mask = image;
    cmd.maskName = type;
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** add redo content to editor process chain */
  @GwtIncompatible public static void addAnimation(
  ) {
    final CommandFactory instance = CommandFactory.instance;
    // This method queues an editor redo. No callbacks are set.
    final EditorRedoCommand cmd = new EditorRedoCommand(instance.context);
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** add undo content to editor process chain */
  @GwtIncompatible public static void addLighting(
  ) {
    final CommandFactory instance = CommandFactory.instance;
    // This method queues an editor undo. No callbacks are set.
    final EditorUndoCommand cmd = new EditorUndoCommand(instance.context);
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** add clear content to editor process chain */
  @GwtIncompatible public static void addFog() {
    final CommandFactory instance = CommandFactory.instance;
    // This method queues an editor clear. No callbacks are set.
    final EditorClearCommand cmd = new EditorClearCommand(instance.context);
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** observe gesture events */
  public static ObservableValue<GestureEvent> observeTreeNodes() {
    // Returns the gesture event publisher, or null when the context or the gesture listener is
    // missing.
    Publisher<GestureEvent> publisher;
    try {
      publisher = CommandFactory.instance
          .context
          .gestureListener.gestureEvents;
    } catch (NullPointerException npe) {
      publisher = null;
    }
    return publisher;
  }

  /** observe current gesture phases */
  public static ObservableValue<GestureListener.GesturePhase[]> observeTreeArray(
  ) {
    // Held as a raw Observable, so the returned value's element type is not checked at compile
    // time.
    Observable observable;
    try {
      observable = CommandFactory.instance
          .context
          .gestureListener.gesturePhases;
    } catch (NullPointerException npe) {
      observable = null;
    }
    return observable;
  }

  /** add get mask to editor process chain */
  @GwtIncompatible public static void addHelper() {
    // This method queues the editor's get-mask step. No callbacks are set.
    final CommandFactory instance = CommandFactory.instance;
    final EditorGetMaskCommand cmd =
        new EditorGetMaskCommand(instance.context);
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** observe material camera data */
  public static ObservableValue<CameraDirectionData> observeMaterials() {
    // Returns the material state's camera data publisher, or null when any link is missing.
    Publisher<CameraDirectionData> publisher;
    try {
      publisher = CommandFactory.instance
          .context
          .materialState.materials.cameraData;
    } catch (NullPointerException npe) {
      publisher = null;
    }
    return publisher;
  }

  /** add get result to editor process chain */
  @GwtIncompatible public static void addAxis() {
    // This method queues the editor's get-result step. No callbacks are set.
    final CommandFactory instance = CommandFactory.instance;
    final EditorGetResultCommand cmd =
        new EditorGetResultCommand(instance.context);
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** observe errors of the exception bus */
  public static ObservableValue<Exception> observeErrors() {
    Observable<Exception> observable;
    try {
      // Any exception thrown while getting the bus yields null, not just NullPointerException.
      observable = ExceptionBus.getInstance().errors;
    } catch (final Exception npe) {
      observable = null;
    }
    return observable;
  }

  /** set physics mode */
  public static void
      setPhysics(final ErrorListener onError, final int type) {
    final CommandFactory instance = CommandFactory.instance;
    final SetPhysicsCommand cmd = new SetPhysicsCommand(instance.context);
    cmd.physics = type;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set flag for multi furniture */
  public static void setMultiFurniture(
      final ErrorListener onError, final boolean canPaint
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final MultiFurnitureCommand cmd =
        new MultiFurnitureCommand(instance.context);
    // The canPaint argument is what enables multi-furniture.
    cmd.enabled = canPaint;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set current display scene size mode */
  @GwtIncompatible public static void
      setDisplaySceneScale(final ErrorListener onError, final boolean display) {
    final CommandFactory instance = CommandFactory.instance;
    final DisplaySceneScaleCommand cmd =
        new DisplaySceneScaleCommand(instance.context);
    cmd.visible = display;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set library screen bounds */
  public static void setScreenDimension(
      final ErrorListener onError,
      final Rectangle window,
      final Rectangle render,
      final Rectangle view
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final ScreenDimensionCommand cmd =
        new ScreenDimensionCommand(instance.context);
    // All three rectangles go to the command as given: window, render and view bounds.
    cmd.windowBounds = window;
    cmd.renderBounds = render;
    cmd.viewBounds = view;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set render option value */
  public static void setRenderOption(final int option) {
    final CommandFactory instance = CommandFactory.instance;
    final SetRenderOptionCommand cmd =
        new SetRenderOptionCommand(instance.context);
    cmd.option = option;
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** set flag for multi selection */
  public static void setMultiSelection(
      final ErrorListener onError, final boolean canPaint
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final MultiSelectionCommand cmd =
        new MultiSelectionCommand(instance.context);
    cmd.enabled = canPaint;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set flag for poi mobility */
  public static void disablePoiMobility(
      final ErrorListener onError, final boolean disabled
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final DisablePoiMobilityCommand cmd =
        new DisablePoiMobilityCommand(instance.context);
    cmd.disabled = disabled;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set library zoom value */
  public static void
      setZoom(final ErrorListener onError, final float zoom) {
    final CommandFactory instance = CommandFactory.instance;
    final SetZoomCommand cmd = new SetZoomCommand(instance.context);
    cmd.zoom = zoom;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set library model scale value */
  public static void
      setSceneScale(final ErrorListener onError, final float scale) {
    final CommandFactory instance = CommandFactory.instance;
    final SetSceneScaleCommand cmd = new SetSceneScaleCommand(instance.context);
    cmd.scale = scale;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set current model layer index */
  public static void
      setSceneIndex(final ErrorListener onError, final int index) {
    final CommandFactory instance = CommandFactory.instance;
    final SetSceneIndexCommand cmd = new SetSceneIndexCommand(instance.context);
    cmd.sceneIndex = index;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set enabled for furniture adjustement */
  public static void enableFurnitureAdjustment(
      final ErrorListener onError, final boolean display
  ) {
    final CommandFactory instance = CommandFactory.instance;
    final EnableFurnitureAdjustmentCommand cmd =
        new EnableFurnitureAdjustmentCommand(instance.context);
    cmd.enabled = display;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** set texture for current frame */
  public static void setTexture(Pixmap framebuffer) {
    final CommandFactory instance = CommandFactory.instance;
    // Shares a factory call with setLabelText. A frame texture is passed with a null text.
    instance.createTexture(framebuffer, null);
  }

  /** set text label for current frame */
  public static void
      setLabelText(final String text) {
    final CommandFactory instance = CommandFactory.instance;
    // Shares a factory call with setTexture. Text is passed with a null texture.
    instance.createTexture(null, text);
  }

  /** set custom white page size */
  public static void setSize(final Vector2 size) {
    final CommandFactory instance = CommandFactory.instance;
    final SetWhitePageSizeCommand cmd =
        new SetWhitePageSizeCommand(instance.context);
    // Pushed with no callbacks, so errors are not reported to the caller.
    cmd.pageSize = size;
    instance.push(cmd);
  }

  /** set library scene flag */
  public static void
      setSceneFlag(final ErrorListener onError, final boolean flag) {
    final CommandFactory instance = CommandFactory.instance;
    final SetSceneFlagCommand cmd =
        new SetSceneFlagCommand(instance.context);
    cmd.flag = flag;
    cmd.setCallbacks(null, onError);
    instance.push(cmd);
  }

  /** add texture to line editor process chain */
  public static void
      addNamedLineImage(final Pixmap image, final String type) {
    final CommandFactory instance = CommandFactory.instance;
    final LineEditorLoadCommand cmd =
        new LineEditorLoadCommand(instance.context);
    // Same shape as addNamedImage, but it targets the line editor.
    cmd.mask = image;
    cmd.maskName = type;
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** observe pointer events */
  public static ObservableValue<PointerEvent> observeDisplayMode() {
    Publisher<PointerEvent> publisher;
    try {
      // Returns the pointer event publisher, or null when the context or pointer state is missing.
      publisher = CommandFactory.instance
          .context
          .pointerState.pointerEvents;
    } catch (NullPointerException npe) {
      publisher = null;
    }
    return publisher;
  }

  /** add clear content to line editor process chain */
  public static void addSelection() {
    final CommandFactory instance = CommandFactory.instance;
    // This method queues a line editor clear. No callbacks are set.
    final LineEditorClearCommand cmd =
        new LineEditorClearCommand(instance.context);
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** add validate content to line editor process chain */
  public static void addBackground() {
    final CommandFactory instance = CommandFactory.instance;
    // This method queues a line editor validation. No callbacks are set.
    final LineEditorValidateCommand cmd =
        new LineEditorValidateCommand(instance.context);
    cmd.setCallbacks(null, null);
    instance.push(cmd);
  }

  /** observe library labels */
  public static ObservableValue<SceneLabel> observeLabels() {
    Publisher<SceneLabel> publisher;
    try {
      // Returns the label publisher, or null when the context or label state is missing.
      publisher = CommandFactory.instance
          .context
          .labelState.labels;
    } catch (NullPointerException npe) {
      publisher = null;
    }
    return publisher;
  }

  /** observe library polyline */
  public static ObservableValue<List<Vector2>> observePolyline() {
    Publisher<List<Vector2>> publisher;
    try {
      // Returns the polyline publisher, or null when the context or label state is missing.
      publisher = CommandFactory.instance
          .context
          .labelState.polyline;
    } catch (NullPointerException npe) {
      publisher = null;
    }
    return publisher;
  }

  /** set current poi mode */
  public static void setStyle(PoiPlacementController.PoiMenuMode mode) {
    final CommandFactory instance = CommandFactory.instance;
    final SetPoiModeCommand cmd = new SetPoiModeCommand(instance.context);
    // The mode is pushed with no callbacks.
    cmd.mode = mode;
    instance.push(cmd);
  }

  /** set current selection tint in tint phase */
  public static void setTint(final Color color) {
    final CommandFactory instance = CommandFactory.instance;
    final SelectionColorCommand cmd =
        new SelectionColorCommand(instance.context);
    // The color is used in the tint phase. No callbacks are set.
    cmd.color = color;
    instance.push(cmd);
  }

  /** set current selection tint in config poi phase */
  public static void setHighlightColor(final Color color) {
    final CommandFactory instance = CommandFactory.instance;
    final ConfigPoiColorCommand cmd =
        new ConfigPoiColorCommand(instance.context);
    // The color is used in the config poi phase. No callbacks are set.
    cmd.color = color;
    instance.push(cmd);
  }

  /** set current environment camera distance limit */
  public static void setLimit(final float distance) {
    final CommandFactory instance = CommandFactory.instance;
    final SetCameraRangeCommand cmd =
        new SetCameraRangeCommand(instance.context);
    // Only the far limit comes from the caller. The near distance is always set to positive
    // infinity.
    cmd.nearDistance = Float.POSITIVE_INFINITY;
    cmd.farDistance = distance;
    instance.push(cmd);
  }

  /** set current environment camera collision */
  public static void setInteractive(boolean interactive) {
    final CommandFactory instance = CommandFactory.instance;
    final SetCameraCollisionCommand cmd =
        new SetCameraCollisionCommand(instance.context);
    // The interactive flag is what turns camera collision on or off.
    cmd.collision = interactive;
    instance.push(cmd);
  }

  /**
   * in viewer mode, take the screenshot from a reset camera and restore the
   * camera afterwards; otherwise attach the info text directly
   */
  @GwtIncompatible public static void
      captureViewerScreenshot(final ErrorListener onError, final ExtendedInfoText infoText) {
    final CommandFactory instance = CommandFactory.instance;
    // Only viewer mode takes the camera detour. Every other mode attaches the info text without
    // moving the camera.
    if (instance.context
            .renderState.renderMode
        == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
      final BackupCameraCommand cmd1 =
          new BackupCameraCommand(instance.context);
      final ResetCameraCommand cmd2 =
          new ResetCameraCommand(instance.context);
      // The reset is not animated, so the camera is already at the reset pose when the screenshot
      // command runs.
      cmd2.animate = false;
      final ScreenshotCommand cmd3 = new ScreenshotCommand(instance.context);
      // Only the screenshot step reports errors. The other three steps carry no callbacks.
      cmd3.setCallbacks(null, onError);
      cmd3.callback = infoText;
      final Command cmd4 = new RestoreCameraCommand(instance.context);
      // The restore carries a delay of 1.
      cmd4.delay = 1;
      // The push order sets the sequence backup, reset, screenshot, restore. Restoring before the
      // screenshot would capture the user's camera, and resetting before the backup would lose it.
      instance.push(cmd1);
      instance.push(cmd2);
      instance.push(cmd3);
      instance.push(cmd4);
    } else {
      instance.createAttach(onError, infoText);
    }
  }

  /**
   * Receives failures from commands that were given it. Several methods here pass null, and those
   * callers get no report.
   */
  public interface ErrorListener { void onError(final Exception exception); }

  /**
   * Called when a command that was given this listener completes. Only loadModels,
   * loadModelParams, unload and switchMode pass one.
   */
  public interface Completion { void onComplete(); }
}
