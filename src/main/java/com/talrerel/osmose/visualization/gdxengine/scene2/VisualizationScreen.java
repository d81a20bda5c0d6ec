/*
 * Runs one 3D scene of furniture items. The constructor wires an ItemManager, camera framing,
 * touch handler and pointer tracker together and registers the scene listeners; init then adds the
 * picking, snapping and pointer processors to the shared input multiplexer. update runs each
 * frame: it attaches registered scene nodes, advances asset loading and reacts to AR
 * tracking-state changes pushed in by ArStateListener. Selection arrives through applySelection,
 * which rebuilds the dimension overlay, and animateSelection, which opens POI menus and in viewer
 * mode tweens the orbit camera toward the item. Several flags are static and so shared by every
 * screen, and dispose also clears the process-wide SceneNodeRegistry.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.events.Publisher;
import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraController;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraFraming;
import com.talrerel.osmose.visualization.gdxengine.camera.OrbitCameraController;
import com.talrerel.osmose.visualization.gdxengine.camera.OrbitTweenAccessor;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.background.SceneComponent;
import com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.drag.FloorSnapController;
import com.talrerel.osmose.visualization.gdxengine.drag.RotationSnapController;
import com.talrerel.osmose.visualization.gdxengine.drag.SnapMoveController;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionOverlay;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.furniture.TexturedBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.ViewFinder;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;
import com.talrerel.osmose.visualization.gdxengine.b.room.ProfileScene;
import com.talrerel.osmose.visualization.gdxengine.geometry.AngleTweenPath;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.OverlayRenderer;
import com.talrerel.osmose.visualization.gdxengine.geometry.PickingInputProcessor;
import com.talrerel.osmose.visualization.gdxengine.geometry.StatsOverlay;
import com.talrerel.osmose.visualization.gdxengine.geometry.TexturePreviewOverlay;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputHandler;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.overlay.SceneOverlay;
import com.talrerel.osmose.visualization.gdxengine.pointer.PointerTracker;
import com.talrerel.osmose.visualization.gdxengine.objects.TextOverlay;
import com.talrerel.osmose.visualization.gdxengine.shader.FilterShader;
import com.talrerel.osmose.visualization.gdxengine.shader.MaskRenderer;
import com.talrerel.osmose.visualization.gdxengine.scene.filled.FilledEditorMode;
import com.talrerel.osmose.visualization.gdxengine.scene.line.LineEditorMode;
import com.talrerel.osmose.visualization.gdxengine.editor.selection.SelectionInput;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

import java.math.BigDecimal;
import java.nio.FloatBuffer;
import java.util.Collections;

/**
 * Screen owning a 3D scene: its items, camera controllers, input processors and overlays.
 */
public final class VisualizationScreen extends AssetCleanup implements Disposable, RenderModeListener,
    ScreenLifecycle {
  /**
   * Its controller field holds the current render mode; setViewerEnabled, update, the selection
   * methods and applySnapshot all branch on it.
   */
  public final RenderModeManager renderModeManager;
  /**
   * Static, so a change through setHighlightColor is seen by every screen; the components are RGBA
   * in the 0..1 range.
   */
  private static Color highlightColor = new Color(0.388f, 0.925f, 0.329f, 1f);
  public TouchInputHandler renderController;
  public final Array<SceneComponent> extraRenderables;
  public final OverlayRenderer selectionTool;
  /**
   * Static and reallocated as a 64-float buffer by each constructor call, so it holds the query
   * result of the most recently built screen.
   */
  private static FloatBuffer glFloats;
  public final SelectionInput shaderCache;
  public final CameraController viewDelegate;
  /**
   * Added to viewListeners first, so it hears item and accessory events before the item manager,
   * the selection controller and the framing.
   */
  public final BoundsIndexer renderer;
  /**
   * dispatchEvent and onAccessoryReplaced notify these listeners in insertion order; dispose
   * clears the array.
   */
  public final Array<SceneListener> viewListeners;
  /**
   * Whether the scene can be interacted with in viewer mode.
   */
  public boolean viewerEnabled;
  public final int sceneIndex;
  /**
   * Written by ArStateListener and read by update on the next frame; onModeChanged sets it back to
   * null when leaving AR.
   */
  public TrackingObservables.ArState currentState;
  private final InputMultiplexer inputMultiplexer;
  public CameraFraming cameraController;
  public ItemManager sceneModel;
  public PoiPlacementController sceneController;
  public StatsOverlay gestureController;
  public FilterShader overlay;
  public Publisher<CameraDirectionData> directionPublisher;
  public ViewFinder viewFinder;
  public boolean needsRefresh;
  /**
   * Static, so the latest constructor or setSampleCount call decides the value every screen sees,
   * including the isGravityEnabled result.
   */
  private static int sampleCount;
  /**
   * May be null; in that case init builds no ruler overlay and resize skips the ruler.
   */
  private final TexturePreviewOverlay.ImageParams params;
  public final CameraRig cameraRig;
  private final TrackingObservables trackingObservables;
  public PickingInputProcessor touchController;
  private PointerTracker pointerTracker;
  public final SceneOverlay inputSource;
  private final MaskRenderer screenshotSaver;
  public final LineEditorMode materialLibrary;
  public final FilledEditorMode textureStore;
  /**
   * The AR state update last acted on; while it is null, the next non-null currentState is handled
   * even if it repeats an earlier one.
   */
  private TrackingObservables.ArState previousState;
  private TexturePreviewOverlay rulerRenderer;
  /**
   * Set when switching to AR mode; the scene is realigned once tracking is initializing again.
   */
  private boolean arRestartPending;
  /**
   * Set by onChanged and cleared at the end of onModeChanged; while it is set, a full deselect in
   * animateSelection does not animate the camera back to its recorded pose.
   */
  private boolean deactivated;

  /**
   * Constructs a new {@link VisualizationScreen}.
   *
   * @param rig                 camera rig used by this scene
   * @param multiplexer         input multiplexer receiving the scene's input processors
   * @param cameraDelegate      camera controller
   * @param trackingObservables AR tracking state source
   * @param renderModeManager   engine mode manager
   * @param params              image parameters of the texture preview overlay, may be null
   * @param index               scene index
   * @param overlayRenderer     overlay renderer
   * @param materialLibrary     line editor mode
   * @param textureStore        filled editor mode
   * @param shaderCache         shader cache
   * @param inputSource         input source receiving the pointer tracker
   * @param maskRenderer        mask renderer used for freeze snapshots
   * @param viewerEnabled       whether the scene can be interacted with in viewer mode
   * @param sampleCount         sample count
   */
  public VisualizationScreen(final CameraRig rig, final InputMultiplexer multiplexer,
                             final CameraController cameraDelegate, final TrackingObservables trackingObservables,
                             final RenderModeManager renderModeManager, final TexturePreviewOverlay.ImageParams params, int index,
                             OverlayRenderer overlayRenderer, final LineEditorMode materialLibrary, final FilledEditorMode textureStore,
                             final SelectionInput shaderCache, final SceneOverlay inputSource, MaskRenderer maskRenderer,
                             boolean viewerEnabled, int sampleCount) {
    this.params = params;
    cameraRig = rig;
    this.trackingObservables = trackingObservables;
    this.renderModeManager = renderModeManager;
    viewDelegate = cameraDelegate;
    sceneIndex = index;
    this.viewerEnabled = viewerEnabled;
    VisualizationScreen.sampleCount = sampleCount;
    this.inputMultiplexer = multiplexer;
    // sceneModel must exist before CameraFraming and the touch handler, which both take it.
    sceneModel = new ItemManager(cameraDelegate);
    cameraController = new CameraFraming(cameraRig.perspectiveCamera, sceneModel);
    // The camera delegate and this screen share the same CameraFraming, and that framing shares
    // sceneModel with the touch handler built below.
    cameraDelegate.setScene(cameraController);
    selectionTool = overlayRenderer;
    extraRenderables = new Array<>();
    renderController = new TouchInputHandler(sceneModel, cameraRig);
    // The selection controller's highlighter is the touch handler, and the handler's viewSettings
    // point at the selection array itself, so both read the same selection.
    final SelectionController selectionController = sceneModel.swapper;
    selectionController.highlighter = renderController;
    selectionController.highlighter.viewSettings = selectionController.selection;
    sceneModel.swapper.metrics = cameraDelegate;
    sceneModel.updater.cameraRig = cameraRig;
    this.materialLibrary = materialLibrary;
    this.textureStore = textureStore;
    this.shaderCache = shaderCache;
    screenshotSaver = maskRenderer;
    // The same tracker is handed to the input source here, added to the multiplexer in init and
    // disposed in dispose.
    pointerTracker = new PointerTracker(cameraRig);
    this.inputSource = inputSource;
    this.inputSource.pointerTracker = pointerTracker;
    // On WebGL the query below is skipped and the buffer keeps the contents it was allocated with.
    glFloats = BufferUtils.newFloatBuffer(64);
    // 34047: maximum texture anisotropy
    if (Gdx.app.getType() != Application.ApplicationType.WebGL)
      Gdx.gl20.glGetFloatv(34047, glFloats);
    renderer = new BoundsIndexer();
    viewListeners = new Array<>();
    // The order of these four adds is the order in which listeners are notified.
    viewListeners.add(renderer);
    viewListeners.add(sceneModel);
    viewListeners.add(sceneModel.swapper);
    viewListeners.add(cameraController);
    // overlayEnabled is static, so when any earlier screen has enabled the filter overlay, this
    // screen builds its own FilterShader at once.
    if (overlayEnabled) {
      enableOverlay();
    }
  }

  public static Color getHighlightColor() {
    return highlightColor;
  }

  public static void setHighlightColor(Color c) {
    highlightColor = c;
  }

  public static FloatBuffer getGlFloats() {
    return glFloats;
  }

  public static int getSampleCount() {
    return sampleCount;
  }

  public static boolean isMeasureEnabled() {
    return measureEnabled;
  }

  public static void setMeasureEnabled(boolean measureStatus) {
    measureEnabled = measureStatus;
  }

  public static boolean isSnapEnabled() {
    return snapEnabled;
  }

  /** Accessories placed under a furniture lift it only while physics is on. */
  public static boolean isGravityEnabled() {
    return sampleCount != SnapMode.DISABLED;
  }

  public static void setSnapEnabled(boolean snapStatus) {
    snapEnabled = snapStatus;
  }

  public static boolean isLabelsEnabled() {
    return labelsEnabled;
  }

  public static void setLabelsEnabled(boolean labelStatus) {
    labelsEnabled = labelStatus;
  }

  public static boolean isOverlayEnabled() {
    return overlayEnabled;
  }

  /**
   * isGravityEnabled compares this same static value, so a call here changes that result for every
   * screen.
   */
  public static void setSampleCount(int value) {
    sampleCount = value;
  }

  /**
   * Sets whether the scene can be interacted with in viewer mode and updates the input handlers accordingly.
   */
  public final void setViewerEnabled(boolean viewerEnabled) {
    this.viewerEnabled = viewerEnabled;
    // Input stays on unless the mode is viewer and viewer interaction is off; for example AR mode
    // with viewerEnabled false still enables both handlers. init and onModeChanged apply the same
    // rule.
    if (viewerEnabled || renderModeManager.controller != RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
      renderController.enable();
      sceneModel.swapper.setEnabled(true);
    } else {
      renderController.disable();
      sceneModel.swapper.setEnabled(false);
    }
  }

  /**
   * Initializes the scene input processors.
   */
  @Override
  public final void init() {
    primaryAssets.finishLoading();
    // The picking processor gets this screen, and the scene model's components are subscribed to
    // it below so picks reach them.
    touchController = new PickingInputProcessor(cameraRig.perspectiveCamera, renderModeManager, this);
    // Subscribe the picking processor to the scene model's components
    touchController.addListener(sceneModel.pool);
    touchController.addListener(sceneModel.updater);
    touchController.addListener(sceneModel.swapper);
    touchController.addListener(sceneModel.helper);
    // sceneView is the selection controller's own selection array, not a copy, so picking and
    // selection see the same entries.
    touchController.sceneView = sceneModel.swapper.selection;

    int flags = VisualizationListener.optionFlags;
    // Bit value 2 creates the stats overlay, while it receives input only when the bits 2 and 4
    // are both set. Example: flags 2 builds the overlay without adding it; flags 6 builds it and
    // adds it to the multiplexer.
    if ((flags & 2) == 2) {
      gestureController = new StatsOverlay(trackingObservables);
      if ((flags & 6) == 6) {
        inputMultiplexer.addProcessor(gestureController);
      }
    }

    // Without image parameters no ruler overlay exists, and resize then leaves it alone.
    if (params != null) {
      rulerRenderer = new TexturePreviewOverlay(params);
    }

    // The translation, rotation and floor snap controllers fill the touch handler's navigation,
    // selection and zoom tool slots respectively, all working on the perspective camera.
    final SnapMoveController translationSnapController =
        new SnapMoveController(sceneModel, cameraRig.perspectiveCamera);
    final RotationSnapController rotationController =
        new RotationSnapController(sceneModel, cameraRig.perspectiveCamera);
    final FloorSnapController scaleController = new FloorSnapController(sceneModel, cameraRig.perspectiveCamera);

    renderController.navigationTool = translationSnapController;
    renderController.selectionTool = rotationController;
    renderController.zoomTool = scaleController;

    // Same enable rule as setViewerEnabled, applied once the tools are in place.
    if (viewerEnabled || renderModeManager.controller != RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
      renderController.enable();
      sceneModel.swapper.setEnabled(true);
    } else {
      renderController.disable();
      sceneModel.swapper.setEnabled(false);
    }

    // When the override flag is set, the debug overlay is added before the touch handler and so
    // sees events ahead of it.
    if (VisualizationListener.overrideFlagSet == true) {
      inputMultiplexer.addProcessor(sceneController.debugOverlay);
    }

    // InputMultiplexer offers each event to its processors in the order they were added until one
    // handles it, so the touch handler comes before the pointer tracker and both before the
    // picking processor.
    inputMultiplexer.addProcessor(renderController);
    inputMultiplexer.addProcessor(pointerTracker);
    inputMultiplexer.addProcessor(touchController);
  }

  @Override public final void update() {
    // Leaves are attached before groups each frame, all to the registry's engine.
    final SceneNodeRegistry registry = SceneNodeRegistry.getInstance();
    for (final SceneNode leaf : registry.getLeaves()) {
      leaf.attach(registry.engine);
    }
    for (final SceneNode group : registry.getGroups()) {
      group.attach(registry.engine);
    }
    // Both asset queues advance a step every frame, outside the AR logic below.
    primaryAssets.update();
    secondaryAssets.update();
    // Without an AR state or a view finder, the else branch only clears the hover on the current
    // POI when the scene has items.
    if (currentState != null && viewFinder != null) {
      // Only react when the AR state changes
      if ((previousState != null) && (currentState != previousState) || previousState == null) {
        // A null previousState, as after construction or after leaving AR, also counts as a
        // change, so the first state is always handled.
        switch (currentState) {
          case AR_SEARCHING:
            this.viewFinder.hide();
            sceneModel.startComponents();
            break;
          case AR_INITIALIZING:
            this.viewFinder.show();
            sceneModel.startComponents();
            // arRestartPending is raised when onModeChanged enters AR; clearing it here makes the
            // single-item alignment run once per AR entry, on the first INITIALIZING state
            // handled.
            if (arRestartPending == true) {
              sceneModel.alignSingleItem();
              arRestartPending = false;
            }
            break;
          case AR_FOLLOWING:
            this.viewFinder.hide();
            sceneModel.stopComponents();
            break;
          default:
            break;
        }
        // Recorded before the selection is resolved, so the same state does not trigger this block
        // again on later frames.
        previousState = currentState;
        // Every handled state change drops an active selection through resolveSelection(null).
        if (sceneModel.swapper.selection.isNotEmpty()) {
          sceneModel.swapper.resolveSelection(null);
        }
      }
    } else {
      if (sceneModel.items.size > 0 && sceneController.currentPoi != null) {
        sceneController.currentPoi.clearHover();
      }
    }
    // AR tracking is updated only in AR mode and only with at least one item in the scene.
    if (renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_AR && sceneModel.items.size > 0) {
      this.updateArTracking();
    }
    // Runs every frame, so cupboard niche boundaries follow the current mode; a mode missing from
    // the switch throws there once a ProfileScene is in the scene.
    setCupboardNicheVisibility(renderModeManager.controller);
  }

  /**
   * Dispatches an event to all {@link SceneListener} objects in this scene.
   */
  public final void dispatchEvent(final Item item) {
    // Each listener is called in turn in viewListeners order; a listener that throws stops the
    // remaining ones.
    for (final SceneListener listener : viewListeners) {
      listener.onItemChanged(item);
    }
  }

  /**
   * Dispatches a command to all {@link SceneListener} objects in this scene.
   */
  public final void onAccessoryReplaced(final AbstractNode command, final String action, final long id) {
    for (final SceneListener listener : viewListeners) {
      listener.onNamedChildChanged(command, action, id);
    }
  }

  /**
   * An accessory taken back after a failed replacement: the listeners see it again.
   */
  public final void remove(final Item item) {
    dispatchEvent(item);
  }

  /** Disposes the scene components and clears the scene node registry. */
  @Override public final void dispose() {
    // Each component may be null when dispose runs a second time, since the fields are nulled
    // below.
    if (sceneModel != null) {
      sceneModel.dispose();
    }
    if (cameraController != null) {
      cameraController.dispose();
    }
    if (renderController != null) {
      renderController.dispose();
    }
    if (pointerTracker != null) {
      pointerTracker.dispose();
    }
    if (sceneController != null) {
      // The POI controller is not disposed; only its references are cut so the objects it held can
      // be collected.
      sceneController.currentPoi = null;
      sceneController.viewport = null;
      sceneController.scene = null;
      sceneController.context = null;
      sceneController.tweens = null;
    }
    // update, the selection methods and onModeChanged all read these fields, so none of them can
    // run after dispose.
    sceneModel = null;
    cameraController = null;
    renderController = null;
    pointerTracker = null;
    sceneController = null;
    extraRenderables.clear();
    viewListeners.clear();
    if (touchController != null) {
      touchController.dispose();
    }
    if (gestureController != null) {
      gestureController.disposeNode();
    }
    if (viewFinder != null) {
      viewFinder.disposeNode();
      viewFinder = null;
    }
    // Also resets the static overlayEnabled flag, so screens built after this one start without
    // the filter overlay.
    disableOverlay();
    for (final SceneNode leaf : SceneNodeRegistry.getInstance().getLeaves()) {
      leaf.disposeNode();
    }
    for (final SceneNode group : SceneNodeRegistry.getInstance().getGroups()) {
      group.disposeNode();
    }
    // The registry is a shared singleton, so this disposes and clears nodes from every screen, and
    // the static instance is dropped afterwards.
    SceneNodeRegistry.getInstance().nodes.clear();
    SceneNodeRegistry.getInstance().listeners.clear();
    SceneNodeRegistry.instance = null;
    // System.gc only asks the JVM for a collection; it may not run one.
    System.gc();
  }

  @Override public final void resize(final int width, final int height) {
    // The filter overlay's projection becomes a pixel space with its origin at the bottom left,
    // and its full-screen quad is resized to match.
    if (overlay != null) {
      final FilterShader filter = overlay;
      filter.spriteBatch.getProjectionMatrix().setToOrtho2D(0f, 0f, width, height);
      MaskRenderer.updateQuadVertices(filter.quadMesh, width, height);
    }
    if (rulerRenderer != null) {
      final TexturePreviewOverlay ruler = rulerRenderer;
      if (ruler.overlay.backgroundQuads.size > 0) {
        // Example: width 1080, params.height 105 and a 200x100 texture give an image width of (105
        // - 5) * 200 / 100 = 200, so srcX = 1080 - 200 - 5 = 875.
        final TextOverlay.SpriteQuad entry = ruler.overlay.backgroundQuads.first();
        // Keeps the first image against the right edge with a 5 px margin
        entry.srcX = width - (ruler.params.height - 5) * entry.texture.getWidth() / entry.texture.getHeight() - 5;
      }
    }
    // The screen size is kept in GeometryUtils statics, shared by all its callers.
    GeometryUtils.setScreenSize(width, height);
  }

  @Override public final void pause() {
  }

  @Override public final void resume() {
  }

  @Override public final void show() {
  }

  @Override public final void hide() {
  }

  /**
   * Updates the dimension overlay and POI menus after an item has been selected or deselected.
   *
   * @param id  {@code -1} for all items, otherwise the id of the selected item
   * @param ref whether the item is selected
   */
  public final void applySelection(final long id, final boolean ref) {
    // In AR, or while the camera tween is enabled, tweens of type 4 on the current POI are killed
    // and the controller is marked settled, so the POI branch below lays points out at once
    // instead of waiting.
    if (renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_AR ||
        (viewDelegate != null && viewDelegate.tween != null && viewDelegate.tween.enabled)) {
      sceneController.tweens.killTarget(sceneController.currentPoi, 4);
      sceneController.settled = true;
    }
    // id -1 with ref true selects the whole scene: one combined dimension overlay is built for all
    // items.
    if (id == -1 && ref == true) {
      if (sceneModel.connector == null) {
        sceneModel.createConnector();
      }
      final ItemManager m = sceneModel;
      // A single wall-oriented item is enough to add the wall measure further down.
      boolean hasWallItem = false;
      for (Furniture2 item : m.items) {
        if (item.orientation == Model3D.Orientation.wall) {
          hasWallItem = true;
          break;
        }
      }

      // With no items, only the connector refresh and the pendingDeselect flag below run.
      if (m.items.size > 0) {
        DimensionOverlay connector = m.connector;
        BoundingBox oldBounds = m.getBounds();
        // The first item's unit labels the whole overlay, whatever the units of the other items.
        Model3D.DimensionUnit dimensionUnit = m.items.first().dimensionUnit;

        BoundingBox bounds = new BoundingBox();
        bounds.inf();
        Vector3 tempDimension = new Vector3();
        Array<OrientedBoundingBox> selection = new Array<>();
        Array<OrientedBoundingBox> boxes = new Array<>();
        final Array<Furniture2> items = m.items;

        for (Furniture2 furniture : items) {
          final Model3D.DimensionUnit unit = furniture.dimensionUnit;
          // The resting face is scaled per unit: METRIC multiplies by 10 and IMPERIAL by 25.4, so
          // 60 becomes 600 and 24 becomes 609.6; any other unit is zeroed.
          switch (unit) {
            case METRIC:
              tempDimension.set(furniture.getRestingFace()).scl(10);
              break;
            case IMPERIAL:
              tempDimension.set(furniture.getRestingFace()).scl(25.4f);
              break;
            default:
              tempDimension.setZero();
              break;
          }
          final Vector3 newDimension = furniture.getBounds().dimensions.cpy();
          // Any non-positive component, including all three for zeroed units, falls back to the
          // item's own bounds, so every copy gets a size.
          if (tempDimension.x <= 0) {
            tempDimension.x = newDimension.x;
          }
          if (tempDimension.y <= 0) {
            tempDimension.y = newDimension.y;
          }
          if (tempDimension.z <= 0) {
            tempDimension.z = newDimension.z;
          }

          final OrientedBoundingBox obb = furniture.getBounds();

          // Only the copy carries the adjusted size; the item's own box goes unchanged into boxes.
          final OrientedBoundingBox temp = new OrientedBoundingBox(obb).setDimensions(tempDimension);

          selection.add(temp);
          boxes.add(obb);
        }

        // Push overlapping boxes apart and snap close boxes together
        final LengthComparator sorter = new LengthComparator(m);
        // Both arrays go through the same comparator, and the loops below pair selection.get(i)
        // with boxes.get(i).
        selection.sort(sorter);
        boxes.sort(sorter);
        // Pairwise pass: when two copies overlap, the earlier one is pushed out and the shift is
        // carried back through earlier neighbours; when they only lie within 50 units of each
        // other, a corner snap is carried back the same way. Only the copies move.
        for (int i = 0; i < selection.size; ++i) {
          final OrientedBoundingBox temp = selection.get(i);
          final OrientedBoundingBox obb = boxes.get(i);
          for (int j = i + 1; j < selection.size; ++j) {
            final OrientedBoundingBox temp2 = selection.get(j);
            final OrientedBoundingBox obb2 = boxes.get(j);
            if (temp.overlapsConvex(temp2, true)) {
              // The displacement points from temp toward temp2; the penetration is negated so temp
              // moves away from temp2.
              Vector3 displacement = temp2.pivot.cpy().sub(temp.pivot.cpy());
              final Vector3 shift = temp.computePenetration(displacement, temp2).scl(-1);
              temp.moveBy(shift);
              if (i > 0) {
                for (int k = i; k > 0; --k) {
                  final OrientedBoundingBox previous = selection.get(k - 1);
                  final OrientedBoundingBox next = selection.get(k);
                  if (previous.overlapsConvex(next, true)) {
                    displacement = next.pivot.cpy().sub(previous.pivot.cpy());
                    final Vector3 closestPoint = previous.computePenetration(displacement, next).scl(-1);
                    previous.moveBy(closestPoint);
                  }
                }
              }
            } else if (obb.distance(obb2) < 50f) {
              Vector3 closestCorner = closestCornerOffset(temp, temp2);
              temp.moveBy(closestCorner);
              if (i > 0) {
                for (int k = i; k > 0; --k) {
                  final OrientedBoundingBox previous = selection.get(k - 1);
                  final OrientedBoundingBox next = selection.get(k);
                  closestCorner = closestCornerOffset(previous, next);
                  previous.moveBy(closestCorner);
                }
              }
            }
          }
        }
        // The union of the moved copies gives the scene extent used for the label text.
        for (final OrientedBoundingBox box : selection) {
          bounds.ext(box.toBoundingBox());
        }

        // getDimensions writes into tempDimension and returns it, so x and tempDimension are the
        // same vector from here on.
        Vector3 x = bounds.getDimensions(tempDimension);

        // The drawn measures use the scene's old bounds, not the union above; the union feeds only
        // the numbers.
        connector.bounds = new BoundingBox(oldBounds);

        // Bounds floating above the floor are stretched down to y = 0, so the floor measure sits
        // on the floor.
        if (connector.bounds.min.y > 0) {
          connector.bounds.ext(connector.bounds.min.x, 0, connector.bounds.min.z);
        }

        connector.unit = dimensionUnit;
        Vector3 center = new Vector3();
        connector.bounds.getCenter(center);

        /** Floor measure. */
        if (connector.frontMeasure != null) {
          connector.hideLabels(connector.frontMeasure);
          connector.frontMeasure = null;
        }
        // The floor measure faces up, is centred on the bottom face and spans width by depth.
        connector.frontMeasure =
            new TexturedBox(Vector3.Y, center.cpy()
                .add(0, -connector.bounds.getHeight() / 2, 0), connector.bounds
                .getWidth(), connector.bounds.getDepth(), connector.grilleTexture, "Floor Dimension");
        connector.frontMeasure.buildModel();
        connector.addChild(connector.frontMeasure);

        /** Wall measure. */
        if (hasWallItem) {
          // Scaling the centre by (1, 0, 1) puts it at floor height, so the bounds reach down to y
          // = 0 before the wall measure is placed on the back face, spanning width by height.
          connector.bounds.ext(connector.bounds.getCenter(new Vector3()).scl(1, 0, 1));
          connector.bounds.getCenter(center);

          if (connector.sideMeasure != null) {
            connector.hideLabels(connector.sideMeasure);
            connector.sideMeasure = null;
          }
          connector.sideMeasure =
              new TexturedBox(Vector3.Z, center.cpy()
                  .add(0, 0, -connector.bounds.getDepth() / 2), connector.bounds.getWidth(), connector.bounds
                  .getHeight(), connector.grilleTexture, "Wall Dimension");
          connector.sideMeasure.buildModel();
          connector.addChild(connector.sideMeasure);
        }

        // A null model marks the overlay as covering the whole scene; the per-item branch sets the
        // selected item here.
        connector.model = null;
        connector.flipMode = DimensionOverlay.LabelMode.PLAIN;
        connector.flipButton.state = DimensionOverlay.LabelMode.PLAIN;

        /** Update floating text. */
        GeometryUtils.snapToTen(x);
        // The extent is snapped by GeometryUtils.snapToTen before it is stored and turned into
        // text.
        connector.origin2.set(x);
        float factor = 0.0f;
        // Example: a METRIC x of 1234 gives 123.4 and the text "123.4", while 600 gives 60.0,
        // which stripTrailingZeros and toPlainString turn into "60"; any other unit keeps factor 0
        // and every text becomes "0".
        switch (dimensionUnit) {
          case METRIC:
            factor = 0.1f;
            break;
          case IMPERIAL:
            factor = 0.0393701f;
            break;
          default:
            break;
        }

        connector.lengthText =
            new BigDecimal(connector.origin2.x * factor).setScale(1, BigDecimal.ROUND_HALF_UP)
                .stripTrailingZeros().toPlainString();
        connector.heightText =
            new BigDecimal(connector.origin2.y * factor).setScale(1, BigDecimal.ROUND_HALF_UP)
                .stripTrailingZeros().toPlainString();
        connector.depthText =
            new BigDecimal(factor * connector.origin2.z).setScale(1, BigDecimal.ROUND_HALF_UP)
                .stripTrailingZeros().toPlainString();

        connector.updateLabels(connector.unit);
      }

      if (sceneModel.hasActiveConnection()) {
        sceneModel.connector.refreshLayout();
      }

      // Stays true until a full deselect, id -1 with ref false, clears it below.
      sceneModel.swapper.pendingDeselect = true;

    } else {
      // Covers a single-item select, when every other item closes, and a full deselect, when all
      // items close.
      for (final Furniture2 item : sceneModel.getAllItems()) {
        if (id != -1 && item.getSerialId() == id && ref == true) {
          // Hidden items get neither POIs nor the dimension overlay.
          if (item.shown) {
            sceneController.setCurrentPoi(item);
            // The picker takes the touches on the points shown, as animateSelection lets it.
            sceneModel.updater.setEnabled(true);
            // Once the controller has settled, the item's POIs are laid out at once. Before that,
            // they are shown and laid out when the camera has settled.
            if (sceneController.settled) {
              sceneController.setItems(item.getPois());
              sceneController.showPois();
              sceneController.hideAccessories();
            } else {
              item.poisVisible = true;
              sceneController.setActive(item, false);
            }
            if (sceneModel.connector == null) {
              sceneModel.createConnector();
            }
            DimensionOverlay connector = sceneModel.connector;
            connector.model = item;
            // A null bounds marks a per-item overlay, and the whole-scene floor and wall measures
            // are removed below.
            connector.bounds = null;

            if (connector.frontMeasure != null) {
              connector.hideLabels(connector.frontMeasure);
              connector.frontMeasure = null;
            }

            if (connector.sideMeasure != null) {
              connector.hideLabels(connector.sideMeasure);
              connector.sideMeasure = null;
            }

            connector.unit = item.dimensionUnit;
            connector.flipMode = DimensionOverlay.LabelMode.PLAIN;
            connector.flipButton.state = DimensionOverlay.LabelMode.PLAIN;

            /** Update floating text, using original values, if available */
            if (connector.model != null && connector.model.children.size > 0) {
              // Only models with children reach this block; for others the three size texts keep
              // their previous values.
              connector.origin2.set(connector.model.getBottomCenter());
              Vector3 f = connector.model.getRestingFace();
              // A finite bottom centre is used, scaled per unit, when the resting face is not
              // finite or has a zero component; example: METRIC 850 becomes "85". Otherwise a
              // finite resting face is shown as is, and a non-finite one leaves empty texts.
              if (GeometryUtils.isFinite(connector.origin2)
                  && (!GeometryUtils.isFinite(f) || GeometryUtils.hasZeroComponent(f))) {
                switch (connector.model.dimensionUnit) {
                  case METRIC:
                    connector.lengthText =
                        new BigDecimal(connector.origin2.x * 0.1f)
                            .setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                            .toPlainString();
                    connector.heightText =
                        new BigDecimal(connector.origin2.y * 0.1f)
                            .setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                            .toPlainString();
                    connector.depthText =
                        new BigDecimal(connector.origin2.z * 0.1f)
                            .setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                            .toPlainString();
                    break;

                  case IMPERIAL:
                    connector.lengthText =
                        new BigDecimal(connector.origin2.x * 0.0393701f)
                            .setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                            .toPlainString();
                    connector.heightText =
                        new BigDecimal(connector.origin2.y * 0.0393701f)
                            .setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                            .toPlainString();
                    connector.depthText =
                        new BigDecimal(connector.origin2.z * 0.0393701f)
                            .setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                            .toPlainString();
                    break;
                  case REBEL:
                    connector.lengthText = "3275";
                    connector.heightText = "3275";
                    connector.depthText = "3275";
                    break;
                  default:
                    break;
                }
              } else {
                if (GeometryUtils.isFinite(f)) {
                  connector.lengthText =
                      new BigDecimal(connector.model.dimensionUnit == Model3D.DimensionUnit.REBEL ? 3275.0 : f.x)
                          .setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                          .toPlainString();
                  connector.heightText =
                      new BigDecimal(connector.model.dimensionUnit == Model3D.DimensionUnit.REBEL ? 3275.0 : f.y)
                          .setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                          .toPlainString();
                  connector.depthText =
                      new BigDecimal(connector.model.dimensionUnit == Model3D.DimensionUnit.REBEL ? 3275.0 : f.z)
                          .setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                          .toPlainString();
                } else {
                  connector.lengthText = "";
                  connector.heightText = "";
                  connector.depthText = "";
                }
              }
            }

            // Position texts use the world position unscaled and rounded to one decimal; example:
            // 12.345 becomes "12.3" and 10.0 becomes "10".
            connector.offset2.set(item.worldPosition);
            connector.lengthValue =
                new BigDecimal(connector.offset2.x).setScale(1,
                    BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
            connector.heightValue =
                new BigDecimal(connector.offset2.y).setScale(1,
                    BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
            connector.depthValue =
                new BigDecimal(connector.offset2.z).setScale(1,
                    BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();

            if (item != null) {
              connector.updateLabels(connector.unit);
            }

            if (sceneModel.hasActiveConnection()) {
              sceneModel.connector.refreshLayout();
            }
          }
          /** Not the target, hide menu */
        } else if (id != -1 && item.getSerialId() != id && ref == true) {
          // Any other item closes while a single item is selected, and the overlay is reset if it
          // still showed that item.
          sceneController.closeDisplay(item, false, false);
          if (sceneModel.connector != null && sceneModel.connector.model == item) {
            sceneModel.connector.reset();
          }
        } else if (id == -1) {
          // Reached only with ref false, since id -1 with ref true takes the branch above, so
          // every item closes.
          sceneController.closeDisplay(item, false, false);
        }
      }
      // Only a full deselect releases the connector and clears pendingDeselect.
      if (id == -1 && ref == false) {
        sceneModel.releaseConnector();
        sceneModel.swapper.pendingDeselect = false;
      }
    }
    // Runs after both branches, so tool pause or resume and camera input locking follow every
    // call.
    updateRenderState(ref);
  }

  /**
   * Updates POI menus and, in viewer mode, animates the camera towards the selected item.
   *
   * @param item_id  {@code -1} for all items, otherwise the id of the selected item
   * @param selected whether the item is selected
   */
  public final void animateSelection(final long item_id, final boolean selected) {
    // The POI picker takes touches only while something is selected.
    sceneModel.updater.setEnabled(selected);
    // Unlike applySelection, any camera tween here cancels the POI animation, whether or not it is
    // enabled.
    if (renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_AR ||
        (viewDelegate != null && viewDelegate.tween != null)) {
      sceneController.cancelAnimation();
      sceneController.settled = true;
    }
    // The camera pose is handled in viewer mode for any specific id, or whenever selected is true.
    if (renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_VIEWER
        && viewDelegate != null
        && viewDelegate.tween != null &&
        ((item_id != -1 || selected == true))) {
      // The pose the camera leaves for the selection is the one it goes back to.
      if (!sceneController.isOpened()) {
        viewDelegate.recordPose();
      }
      viewDelegate.tween.animator.update(0f);
    }

    Array<Furniture2> items = sceneModel.getAllItems();
    for (int i = 0; i < items.size; ++i) {
      Furniture2 item = items.get(i);
      if (item_id != -1 && item.getSerialId() == item_id && selected == true) {
        // overlayEnabled is static, so under the filter overlay a selected item is hidden in every
        // screen.
        if (overlayEnabled) {
          item.setMode(SceneNode.Mode.HIDDEN);
        }
        sceneController.setCurrentPoi(item);
        // A new camera tween is built only in viewer mode while the animator is not in its
        // STEP_THREE phase.
        if (renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_VIEWER &&
            viewDelegate.tween.animator.state != CameraAnimator.AnimationPhase.STEP_THREE) {
          if (!sceneController.isOpened()) {
            viewDelegate.switchPose(false);
          }
          final CameraAnimator animator = viewDelegate.tween.animator;
          if (animator.state != CameraAnimator.AnimationPhase.STEP_THREE) {
            final OrientedBoundingBox bounds = item.getBounds();
            final Vector3 startPosition = new Vector3(animator.settings.position);
            final Vector3 destination = bounds.getCenter(new Vector3());
            // The view direction starts as the item's rotated Z axis and is tilted toward Z when
            // it points mostly up (dot > 0.8), otherwise toward Y, then normalised.
            final Vector3 cameraDirection = Vector3.Z.cpy().mul(item.rotation);
            if (cameraDirection.dot(Vector3.Y) > 0.8f) {
              cameraDirection.add(Vector3.Z.cpy().scl(0.5f)).nor();
            } else {
              cameraDirection.add(Vector3.Y.cpy().scl(0.5f)).nor();
            }
            final Vector3 objectDimensions = bounds.getDimensionsInto(new Vector3());

            // Distance at which the whole item fits in the field of view
            final float FOV = animator.settings.camera.fieldOfView * MathUtils.degreesToRadians;
            final float d = objectDimensions.len();
            final float distanceToObject = d / (2.0f * (float) Math.tan(FOV / 2f));
            // Example: a 60 degree field of view and a diagonal of 200 give 200 / (2 * tan 30°) ≈
            // 173.2; with a minDistance of 250 the camera stops at 250.
            final float distanceMin = Math.max(distanceToObject, animator.settings.minDistance);

            final Vector3 finalDestination = cameraDirection.cpy().setLength(distanceMin).add(destination);
            final float angle = OrbitTweenAccessor.angleOf(cameraDirection);
            final float animDuration;
            // A camera already within 10 units of the destination gets a zero duration, so the
            // tweens jump straight to their targets.
            if (animator.camera.getCamera().position.dst(finalDestination) < 10f) {
              animDuration = 0f;
            } else {
              animDuration = 2f;
            }

            // The orbit target is static in OrbitTweenAccessor, shared by every camera that
            // accessor drives.
            OrbitTweenAccessor.setTarget(destination);

            // The five tweens run in parallel with the same duration and ease; the angle tween
            // uses AngleTweenPath in place of the default path.
            final Timeline timeline = Timeline.createParallel();
            Tween tween = Tween.to(animator.camera, 4, animDuration)
                .target(destination.x, destination.y, destination.z);
            tween.ease(TweenEquations.easeInOutExpo);
            Timeline sequence = timeline.push(tween);
            tween = Tween.to(animator.camera, 5, animDuration)
                .target(startPosition.x, startPosition.y, startPosition.z);
            tween.ease(TweenEquations.easeInOutExpo);
            sequence = sequence.push(tween);

            tween = Tween.to(animator.camera, 7, animDuration)
                .target(distanceMin);
            tween.ease(TweenEquations.easeInOutExpo);
            sequence = sequence.push(tween);

            tween = Tween.to(animator.camera, 2, animDuration)
                .target(finalDestination.y);
            tween.ease(TweenEquations.easeInOutExpo);
            sequence = sequence.push(tween);

            tween = Tween.to(animator.camera, 6, animDuration)
                .target(angle).build();
            tween.path(new AngleTweenPath());
            tween.ease(TweenEquations.easeInOutExpo);
            sequence = sequence.push(tween);
            sequence.setCallbackTriggers(9);
            sequence.setCallback(new CameraAnimator.AnimationCallback(animator.camera, animator.settings.manager.connector, animator.world));
            // The timeline is started on the animator's tween manager and advances only as that
            // manager is updated.
            sequence.start(animator.tweenManager);
          }
          // In viewer mode the item's POIs become visible and active at once, whether or not the
          // controller has settled.
          item.poisVisible = true;
          item.refreshVisibility();
          sceneController.setActive(item, true);
        } else {
          // Outside viewer mode a settled controller selects the primary POI now; otherwise the
          // points are only marked visible and activated.
          if (sceneController.settled) {
            sceneController.selectItem(item.getPrimaryPoi());
            sceneController.showPois();
          } else {
            item.poisVisible = true;
            item.refreshVisibility();
            sceneController.setActive(item, true);
          }
        }
      } else if (item_id != -1 && item.getSerialId() != item_id && selected == true) {
        // Every other item's display closes while a single item is selected.
        sceneController.closeDisplay(item, true, false);
      } else if (item_id == -1) {
        // With id -1 and selected true, each item becomes the current POI in turn, so the last
        // item in the list ends up current.
        if (selected == true) {
          sceneController.setCurrentPoi(item);
          if (sceneController.settled) {
            sceneController.selectItem(item.getPrimaryPoi());
            sceneController.showPois();
          } else {
            item.poisVisible = true;
            item.refreshVisibility();
          }
        } else {
          // Controller state is cleared only when the closing item is the current one.
          if (sceneController.currentPoi == item) {
            sceneController.currentPoi = null;
            sceneController.selectedItems.clear();
            sceneController.animating = false;
            sceneController.locked = false;
          }
          sceneController.closeDisplay(item, true, true);
        }
      }
    }

    // A full deselect in viewer mode animates the camera back to its recorded pose, unless
    // onChanged has set deactivated.
    if (item_id == -1 && selected == false) {
      if (renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_VIEWER && !deactivated) {
        if (viewDelegate != null) {
          viewDelegate.animateToPose(false);
        }
      }
    }
    updateRenderState(selected);
  }

  /**
   * On select, an active tool is paused and camera input unlocked; on deselect, a paused tool is
   * resumed and camera input locked.
   */
  private void updateRenderState(boolean selected) {
    if (selected) {
      // Interactive modes are viewer only when viewerEnabled is set, and AR, freeze and white-page
      // viewer always.
      if (((viewerEnabled && (renderModeManager.controller == RenderMode.RENDER_MODE_VIEWER)) || (renderModeManager.controller == RenderMode.RENDER_MODE_AR) || (renderModeManager.controller == RenderMode.RENDER_MODE_FREEZE) || (renderModeManager.controller == RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)) && renderController.enabled) {
        if (renderController.toolActive && renderController.tool != null) {
          renderController.tool.onPause();
          renderController.paused = true;
        }
        if (viewDelegate != null) {
          viewDelegate.setInputLocked(false);
        }
      }
    } else {
      // A paused handler also qualifies, so a tool paused on select can still be resumed here.
      if (((viewerEnabled && (renderModeManager.controller == RenderMode.RENDER_MODE_VIEWER)) || (renderModeManager.controller == RenderMode.RENDER_MODE_AR) || (renderModeManager.controller == RenderMode.RENDER_MODE_FREEZE) || (renderModeManager.controller == RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)) && (renderController.enabled || renderController.paused)) {
        // animateSelection disables the updater before it calls this, so its own deselect never
        // resumes the tool; a deselect through applySelection while the updater is enabled does.
        if (sceneModel.updater.enabled) {
          if (renderController.paused && renderController.tool != null) {
            renderController.tool.onResume();
            renderController.paused = false;
          }
          if (viewDelegate != null) {
            viewDelegate.setInputLocked(true);
          }
        }
      }
    }
  }

  public final void updateArTracking() {
    final PoiPlacementController controller = sceneController;
    // The controller is settled only when it has no running tweens, is in AR, is opened or closed,
    // and is neither locked nor animating.
    if (Collections.unmodifiableList(controller.tweens.getObjects()).isEmpty()
        && controller.renderMode == RenderMode.RENDER_MODE_AR
        && (controller.isOpened() || controller.isClosed()) && !controller.locked && !controller.animating) {
      controller.settled = true;
      // Anchors are refreshed once every 10 frames
      if (!controller.anchorPoints.isEmpty() && controller.trackingEnabled) {
        // Anchors are built when the counter is 0, and it wraps at 10, so they are built on calls
        // 1, 11, 21 and so on.
        if (controller.frameCounter == 0) {
          controller.buildAnchors();
        }
        controller.frameCounter++;
        if (controller.frameCounter >= 10) {
          controller.frameCounter = 0;
        }
      }
    }
    // Every item's POIs are hidden on each call, whether or not the conditions above held.
    for (Furniture2 item : controller.scene.items) {
      item.hidePois();
    }
  }

  /**
   * The move that brings the corner of box closest to other onto other's nearest corner.
   */
  private static Vector3 closestCornerOffset(final OrientedBoundingBox box, final OrientedBoundingBox other) {
    // All 8 x 8 = 64 corner pairs are compared by squared distance, which orders pairs like the
    // true distance without a square root.
    final Vector3[] mine = {box.getCornerNNN(new Vector3()), box.getCornerNNP(new Vector3()), box.getCornerNPN(new Vector3()),
        box.getCornerNPP(new Vector3()), box.getCornerPNN(new Vector3()), box.getCornerPNP(new Vector3()),
        box.getCornerPPN(new Vector3()), box.getCornerPPP(new Vector3())};
    final Vector3[] theirs = {other.getCornerNNN(new Vector3()), other.getCornerNNP(new Vector3()), other.getCornerNPN(new Vector3()),
        other.getCornerNPP(new Vector3()), other.getCornerPNN(new Vector3()), other.getCornerPNP(new Vector3()),
        other.getCornerPPN(new Vector3()), other.getCornerPPP(new Vector3())};
    final Vector3 best = new Vector3();
    float bestDistance = Float.MAX_VALUE;
    // The strict comparison keeps the first pair found on ties; boxes sharing a corner give a zero
    // offset.
    for (final Vector3 a : mine) {
      for (final Vector3 b : theirs) {
        final float d = a.dst2(b);
        if (d < bestDistance) {
          bestDistance = d;
          best.set(b).sub(a);
        }
      }
    }
    return best;
  }

  /** Creates the filter overlay, replacing any existing one. */
  public final void enableOverlay() {
    // The static flag makes screens built later create their own overlay in the constructor.
    overlayEnabled = true;
    // The old overlay is disposed first, so each screen holds at most one FilterShader.
    if (overlay != null) {
      overlay.dispose();
    }
    overlay = new FilterShader();
    overlay.init();
  }

  /** Disposes the filter overlay. */
  public final void disableOverlay() {
    overlayEnabled = false;
    if (overlay != null) {
      overlay.dispose();
    }
    overlay = null;
  }

  @Override
  public final void onChanged() {
    /** Make sure current selection is handled/cleared */
    if (sceneModel.swapper.selection.isNotEmpty()) {
      sceneModel.swapper.resolveSelection(null);
    }
    // Stays set until onModeChanged ends, which suppresses the return-to-pose camera animation on
    // a full deselect.
    deactivated = true;
  }

  @Override public final void onModeChangedDetailed(final RenderMode previousMode, final RenderMode mode, Resettable resettable) {
  }

  @Override public final void onModeChanged(final RenderMode previousMode, final RenderMode mode) {
    // Components stop and both selection paths run a full deselect before the new mode is applied;
    // settled is then forced true.
    sceneModel.stopComponents();
    applySelection(-1, false);
    animateSelection(-1, false);
    sceneController.settled = true;
    if (mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
      // Back in the viewer, the items are shown and touchable again, their points as they were.
      sceneModel.startComponents();
      for (final Furniture2 item : sceneModel.getAllItems()) {
        item.refreshVisibility();
      }
      if (viewerEnabled == false) {
        renderController.disable();
        sceneModel.swapper.setEnabled(false);
      } else {
        renderController.enable();
        sceneModel.swapper.setEnabled(true);
      }
      // Restores the saved auto-focus delay and camera animation state when returning to the
      // viewer.
      viewDelegate.tween.setAutoFocusDelay(savedZoom);
      viewDelegate.tween.animator.state = savedCameraMode;
    } else if (mode == RenderMode.RENDER_MODE_FREEZE || mode == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER) {
      renderController.enable();
      sceneModel.swapper.setEnabled(true);
    } else if (mode == RenderModeManager.RenderMode.RENDER_MODE_AR) {
      // The flag makes update realign the single item on the first INITIALIZING state after
      // entering AR.
      arRestartPending = true;
      renderController.disable();
      renderController.enable();
      sceneModel.swapper.setEnabled(true);
    } else if (mode.is2DEditor() || mode == RenderModeManager.RenderMode.RENDER_MODE_Y_UP_EDITION) {
      // The 2D editors and Y-up edition turn input off and leave the controller unsettled, so POIs
      // wait for the camera.
      renderController.disable();
      sceneModel.swapper.setEnabled(false);
      sceneController.settled = false;
    }
    // updateArTracking checks this copy of the mode on the POI controller.
    sceneController.renderMode = mode;

    // Leaving AR clears both states, so the first state after returning to AR is handled in
    // update.
    if (previousMode == RenderMode.RENDER_MODE_AR) {
      currentState = null;
      previousState = null;
      if (viewFinder != null) {
        this.viewFinder.hide();
      }
    }
    // applySnapshot acts only while renderModeManager.controller is FREEZE or WHITE_PAGE_VIEWER,
    // so the mask is cleared here only if the manager still reports one of those.
    if (mode != RenderMode.RENDER_MODE_FREEZE
        && mode != RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)
    {
      applySnapshot(null);
    }
    deactivated = false;
    setCupboardNicheVisibility(mode);
  }

  /**
   * Appended without a duplicate check; dispose clears the array.
   */
  public final void addOverlay(final SceneComponent component) {
    extraRenderables.add(component);
  }

  /** The AR and photo background takes part in pose capture and freeze mode. */
  public final void setArRenderer(final SceneRenderer renderer) {
    addOverlay(renderer);
  }

  /** The camera rig takes part in pose capture and freeze mode. */
  public final void setCameraRig(final CameraRig rig) {
    addOverlay(rig);
  }

  /**
   * Returns false and leaves the mask unchanged outside freeze and white-page viewer; otherwise
   * each non-null pixmap becomes a new Texture and null clears the mask.
   */
  public final boolean applySnapshot(Pixmap pixmap) {
    if (!(renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_FREEZE
        || renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)) {
      return false;
    }
    if (pixmap != null) {
      Texture t = new Texture(pixmap);
      screenshotSaver.setMaskTexture(t);
    } else {
      screenshotSaver.setMaskTexture(null);
    }
    return true;
  }

  private void setCupboardNicheVisibility(RenderModeManager.RenderMode renderMode) {
    // Only ProfileScene items have niches; with none in the scene the method returns without
    // reading the mode.
    Array<ProfileScene> cupboards = new Array<ProfileScene>();
    for (Furniture2 scene : sceneModel.items) {
      if (scene instanceof ProfileScene) {
        cupboards.add(((ProfileScene) scene));
      }
    }
    // Only the viewer shows niches; every other listed mode hides them.
    if (cupboards.size > 0) {
      boolean visibility = false;
      switch (renderMode) {
        case RENDER_MODE_AR:
          visibility = false;
          break;
        case RENDER_MODE_LINE_EDITOR:
          visibility = false;
          break;
        case RENDER_MODE_VIEWER:
          visibility = true;
          break;
        case RENDER_MODE_EDITOR:
          visibility = false;
          break;
        case RENDER_MODE_FREEZE:
          visibility = false;
          break;
        case RENDER_MODE_WHITE_PAGE_EDITOR:
          visibility = false;
          break;
        case RENDER_MODE_WHITE_PAGE_VIEWER:
          visibility = false;
          break;
        case RENDER_MODE_Y_UP_EDITION:
          visibility = false;
          break;
        // Reached only for a mode missing from the switch while at least one ProfileScene is
        // present.
        default:
          throw new GdxRuntimeException("setCupboardNicheVisibility() : Engine mode not implemented");
      }
      for (ProfileScene sc : cupboards) {
        if (visibility) {
          sc.boundary.show();
        } else {
          sc.boundary.hide();
        }
      }
    }
  }

  /**
   * These four flags are static and shared by every screen.
   */
  private static boolean measureEnabled;

  private static boolean overlayEnabled;

  private static boolean snapEnabled;

  private static boolean labelsEnabled;

  /**
   * Static and public, so it is shared by every screen.
   */
  public static int defaultMode = OrbitCameraController.SpeedLevel.MEDIUM;
  /**
   * Camera settings and animation state restored when switching back to viewer mode.
   */
  public float savedZoom;
  /**
   * Written back into the camera animator's state when onModeChanged returns to the viewer.
   */
  public int savedCameraMode;
}
