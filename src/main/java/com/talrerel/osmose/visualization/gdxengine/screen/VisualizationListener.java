/*
 * Runs the visualization module as a libGDX application. It receives AR tracking poses through the
 * Listener callbacks. create first empties the static registries and asset managers, so a new
 * instance does not start with leftover state. It then builds two asset managers, the camera rig,
 * the editor modes, the scene and the HUD screens, and wires them together around one shared
 * InputMultiplexer and one shared RenderModeManager. render calls every ScreenLifecycle layer in
 * list order for each phase of a frame, then flushes pending tasks once the AR state allows it.
 * setSession must come before create, and create must come before setPose and setEnabled, since
 * both use objects that create builds.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DefaultTextureBinder;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.profiling.GLProfiler;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.Timer;
import com.talrerel.scene.assets.SceneAssetManager;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.model.loader.JsonModelLoader;
import com.talrerel.outline.io.Outline;
import com.talrerel.outline.io.OutlineLoader;
import com.talrerel.outline.io.StructureModel;
import com.talrerel.core.assets.outline.StructureModelLoader;
import com.talrerel.osmose.tracking.Listener;
import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.tracking.TrackingProvider;
import com.talrerel.osmose.tracking.TrackingStatus;
import com.talrerel.osmose.visualization.gdxengine.background.AttributeKeys;
import com.talrerel.osmose.visualization.gdxengine.background.PlaneModel;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraController;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandQueue;
import com.talrerel.osmose.visualization.gdxengine.scene.filled.FilledEditorMode;
import com.talrerel.osmose.visualization.gdxengine.scene.line.LineEditorMode;
import com.talrerel.osmose.visualization.gdxengine.editor.selection.SelectionInput;
import com.talrerel.osmose.visualization.gdxengine.furniture.ViewFinder;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;
import com.talrerel.osmose.visualization.gdxengine.geometry.Density;
import com.talrerel.osmose.visualization.gdxengine.geometry.OverlayRenderer;
import com.talrerel.osmose.visualization.gdxengine.geometry.TexturePreviewOverlay;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.overlay.SceneOverlay;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.shader.DiffuseTextureShader;
import com.talrerel.osmose.visualization.gdxengine.shader.FilterShader;
import com.talrerel.osmose.visualization.gdxengine.shader.MaskRenderer;
import com.talrerel.osmose.visualization.gdxengine.scene2.ArStateListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;
import com.talrerel.osmose.visualization.gdxengine.scene2.HudScreen;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.ScreenLifecycle;
import com.talrerel.osmose.visualization.gdxengine.scene2.SelectionController;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.toolbar.ToolbarScreen;

import java.util.ArrayList;

/**
 * Module entry point
 */
public final class VisualizationListener implements ApplicationListener, Listener {

    // Enables GL profiling
    public static boolean profilingEnabled;

    /**
     * Bit flags read in create and setPose: 1 enables gestures in viewer mode, 2 copies the
     * tracking label, 8 loads the default furniture, 0x10 marks the HUD overlay initialised, 0x20
     * locks orientation and 0x40 sets overrideFlagSet.
     */
    public static int optionFlags = 0;
    /**
     * Folder prefix for density-specific icons, chosen in create from the detected density; a
     * density with no case keeps the previous static value.
     */
    public static String iconPath = "";
    /**
     * Replaced in create by Density.detect(); DEFAULT is only the value before the first create.
     */
    public static int screenDensity = Density.DEFAULT;
    /**
     * Static, so it outlives the instance; create sets it to true when bit 0x40 is present and
     * leaves it unchanged otherwise.
     */
    public static boolean overrideFlagSet = false;
    /**
     * Internal toolset
     */
    protected Pixmap.Format pixelFormat = Pixmap.Format.RGB888;
    /**
     * Internal logic flags
     */
    protected boolean initialized;
    /**
     * Model objects
     */
    public VisualizationScreen scene;
    /**
     * Built over the rig's perspective camera and appended last to the input multiplexer, so it
     * only sees events that no earlier processor consumed.
     */
    public CameraController gestureHandler;
    /**
     * Switched by pause and resume; while false, render skips every layer callback and only draws
     * the SCENE and HUD passes.
     */
    private boolean running = true;
    /**
     * Set by setPose and consumed in render: outside the four always-draw modes, the scene pass
     * recomputes only when a pose arrived since the last frame.
     */
    private boolean renderPending;
    private final Vector2 scratchVector = new Vector2();
    /**
     * Views
     */
    private HudScreen textureOverlay;
    /**
     * Toolbar screen that the POI controller reports to through poiListener; dispose frees its
     * stage, batch and skin directly.
     */
    private ToolbarScreen hudRenderer;
    private SceneOverlay overlayRenderer;
    private SelectionInput selectionInput;
    private MaskRenderer postProcessor;
    /**
     * AR mode components
     */
    protected boolean arActive;
    /**
     * May be null; create, render and setPose check for that, but setEnabled(true) reads it
     * without a check.
     */
    protected TrackingProvider session;
    /**
     * Fully qualified because the objects package's SceneRenderer is the imported one with that
     * simple name.
     */
    private com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer arRenderer;
    /**
     * Frames to wait after AR activation before pending tasks may be reset in AR mode; with the
     * start value of 1, the first AR frame keeps them queued and the second flushes them.
     */
    private int arDelayFrames = 1;
    /**
     * Task queue
     */
    private final ArrayList<Resettable> pendingTasks = new ArrayList<>();
    private CameraRig cameraHolder;
    /**
     * Cache instance
     */
    private CommandQueue commandQueue;
    private OverlayRenderer assetHolder;
    /**
     * Controllers
     */
    private LineEditorMode lineEditorMode;
    private FilledEditorMode filledEditorMode;
    /**
     * Params
     */
    private final TexturePreviewOverlay.ImageParams sceneConfig;
    /**
     * The list order is the call order for init, resize and each frame phase, so the AR background
     * renderer runs first and assetHolder last.
     */
    private final ArrayList<ScreenLifecycle> layers;
    /**
     * Holds the current mode in controller; create registers the mode-change listeners on it.
     */
    private final RenderModeManager settings;
    private final int quality;
    private final boolean qualityFlag;
    private final int textureLimit;

    public VisualizationListener(
            RenderModeManager.RenderMode mode,
            int options,
            TexturePreviewOverlay.ImageParams preload,
            int quality,
            boolean hd,
            int textureLimit
    ) {
        // optionFlags is static, so a second instance overwrites the flags that the first one's
        // create and setPose read.
        optionFlags = options;
        sceneConfig = preload;
        layers = new ArrayList<>();
        settings = new RenderModeManager(mode);
        this.quality = quality;
        qualityFlag = hd;
        this.textureLimit = textureLimit;
    }

    /**
     * Must be called before create for the scene to receive observables, and before
     * setEnabled(true), which reads the session.
     */
    public final void setSession(final TrackingProvider session) {
        this.session = session;
    }

    @Override
    public final void create() {
        // Statics such as AssetCleanup, SceneRenderer, SceneNodeRegistry and the flag fields
        // outlive a listener instance. They are emptied first so a repeated create starts with no
        // leftover nodes or assets.
        AssetCleanup.disposeAll();
        SceneRenderer.reset();
        if (SceneNodeRegistry.instance != null) {
            SceneNodeRegistry.instance.listeners.clear();
            SceneNodeRegistry.instance.getLeaves().clear();
            SceneNodeRegistry.instance.nodes.clear();
            SceneNodeRegistry.instance.getGroups().clear();
            SceneNodeRegistry.instance = null;
        }
        // Stopping and restarting the shared Timer instance puts its scheduling back into the
        // running state for the new instance.
        Timer.instance().stop();
        Timer.instance().start();

        // Profiling is only switched on here; a false flag does not disable a profiler that is
        // already running.
        if (profilingEnabled) {
            SceneRenderer.getProfiler().enable();
        }
        screenDensity = Density.detect();
        // iOS takes one folder lower than other platforms at the higher densities: XHDPI gives
        // drawable-xhdpi on Android but drawable-hdpi on iOS. LDPI and MDPI both use mdpi.
        switch (screenDensity) {
            case Density.LDPI:
                iconPath = "3d/icons/drawable-mdpi/";
                break;
            case Density.MDPI:
                iconPath = "3d/icons/drawable-mdpi/";
                break;
            case Density.HDPI:
            case Density.TVDPI:
                if (Gdx.app.getType() == Application.ApplicationType.iOS) {
                    iconPath = "3d/icons/drawable-mdpi/";
                } else {
                    iconPath = "3d/icons/drawable-hdpi/";
                }
                break;
            case Density.XHDPI:
                if (Gdx.app.getType() == Application.ApplicationType.iOS) {
                    iconPath = "3d/icons/drawable-hdpi/";
                } else {
                    iconPath = "3d/icons/drawable-xhdpi/";
                }
                break;
            case Density.XXHDPI:
            case Density.XXXHDPI:
                if (Gdx.app.getType() == Application.ApplicationType.iOS) {
                    iconPath = "3d/icons/drawable-xhdpi/";
                } else {
                    iconPath = "3d/icons/drawable-xxhdpi/";
                }
                break;
            case Density.DEFAULT:
                iconPath = "3d/icons/drawable-xxhdpi/";
                break;
            default:
                break;
        }
        // The results are not used; calling a static method makes the JVM initialise the Tween
        // class at this point.
        Tween.getPoolSize();
        Tween.getVersion();

        commandQueue = new CommandQueue();
        if ((optionFlags & 0x40) == 0x40) {
            overrideFlagSet = true;
        }
        // One multiplexer is shared by the editor modes, the selection input, the HUD screens and
        // the scene, and later by poiController and gestureHandler, so processor order decides who
        // handles input first.
        final InputMultiplexer preProcessors = new InputMultiplexer();

        // Controllers and managers
        cameraHolder = new CameraRig(settings);
        gestureHandler = new CameraController(cameraHolder.perspectiveCamera);
        assetHolder = new OverlayRenderer();

        // The primary manager resolves names inside the internal assets; each type is bound to a
        // loader for a given file suffix.
        AssetCleanup.primaryAssets = new SceneAssetManager();
        AssetCleanup.primaryAssets.setLoader(
                BoundedModel.class,
                ".g3dj",
                new JsonModelLoader(new JsonReader(), new InternalFileHandleResolver())
        );
        AssetCleanup.primaryAssets.setLoader(
                MaterialSet.class,
                ".g3dj",
                new com.talrerel.model.material.JsonModelLoader(new JsonReader(), new InternalFileHandleResolver())
        );
        AssetCleanup.primaryAssets.setLoader(
                Outline.class,
                ".g3dj",
                new OutlineLoader(new JsonReader(), new InternalFileHandleResolver())
        );
        // Outline is registered twice, so both .g3dj and .param files load as outlines.
        AssetCleanup.primaryAssets.setLoader(
                Outline.class,
                ".param",
                new OutlineLoader(new JsonReader(), new InternalFileHandleResolver())
        );
        AssetCleanup.primaryAssets.setLoader(
                StructureModel.class,
                ".g3dj",
                new StructureModelLoader(new JsonReader(), new InternalFileHandleResolver())
        );

        // Mirrors the primary setup, but the manager and every loader resolve names as absolute
        // file system paths.
        AssetCleanup.secondaryAssets = new SceneAssetManager(new AbsoluteFileResolver());
        AssetCleanup.secondaryAssets.setLoader(
                BoundedModel.class,
                ".g3dj",
                new JsonModelLoader(new JsonReader(), new AbsoluteFileResolver())
        );
        AssetCleanup.secondaryAssets.setLoader(
                MaterialSet.class,
                ".g3dj",
                new com.talrerel.model.material.JsonModelLoader(new JsonReader(), new AbsoluteFileResolver())
        );
        AssetCleanup.secondaryAssets.setLoader(
                Outline.class,
                ".g3dj",
                new OutlineLoader(new JsonReader(), new AbsoluteFileResolver())
        );
        AssetCleanup.secondaryAssets.setLoader(
                Outline.class,
                ".param",
                new OutlineLoader(new JsonReader(), new AbsoluteFileResolver())
        );
        AssetCleanup.secondaryAssets.setLoader(
                StructureModel.class,
                ".g3dj",
                new StructureModelLoader(new JsonReader(), new AbsoluteFileResolver())
        );

        // Interactive modes and tools
        lineEditorMode = new LineEditorMode(preProcessors, settings);
        filledEditorMode = new FilledEditorMode(preProcessors, settings);
        selectionInput = new SelectionInput(preProcessors, settings);

        postProcessor = new MaskRenderer();
        overlayRenderer = new SceneOverlay();
        // Without a session the scene gets null observables and runs without tracking input.
        scene = new VisualizationScreen(
                cameraHolder,
                preProcessors,
                gestureHandler,
                session != null ? session.getObservables() : null,
                settings,
                sceneConfig,
                quality,
                assetHolder,
                lineEditorMode,
                filledEditorMode,
                selectionInput,
                overlayRenderer,
                postProcessor,
                qualityFlag,
                textureLimit
        );

        // Point of interest controller wiring
        final PoiPlacementController poiController = new PoiPlacementController(scene, cameraHolder, settings.controller);
        scene.sceneController = poiController;
        scene.sceneModel.tracker.scene = poiController;
        scene.sceneModel.updater.placementController = poiController;
        // The selection controller picks against the scene, and the scene model's container
        // becomes that controller's own selection.
        final SelectionController selectionController = scene.sceneModel.swapper;
        selectionController.pickContext = scene;
        selectionController.pickContext.sceneModel.container = selectionController.selection;
        // Inserted at index 1 of the scene's own listener list, behind whatever already sits at
        // index 0.
        scene.viewListeners.insert(1, poiController);
        poiController.solver = scene.renderer;
        gestureHandler.setCameraSettings(poiController);

        // Cache task queue
        CommandFactory.instance = new CommandFactory(commandQueue);
        CommandFactory.instance.context = scene;

        if ((optionFlags & 0x20) == 0x20) {
            scene.sceneModel.lockedOrientation = true;
        }

        // User controls
        if ((optionFlags & 1) == 1
                && settings.controller == RenderModeManager.RenderMode.RENDER_MODE_VIEWER
        ) {
            gestureHandler.activate();
        } else {
            gestureHandler.deactivate();
        }

        // HUD views initialisation with texture overlay
        textureOverlay = new HudScreen(preProcessors);
        // The initialized flag also decides whether dispose frees this screen's stage, batch and
        // skin.
        if ((optionFlags & 0x10) == 0x10) {
            textureOverlay.initialized = true;
        }
        hudRenderer = new ToolbarScreen(
                preProcessors,
                scene.renderController,
                cameraHolder.orthoCamera,
                poiController.bounds,
                poiController.debugOverlay
        );
        poiController.poiListener = hudRenderer;
        // It takes pendingTasks itself, so the AR renderer can queue resettable work that render
        // flushes later.
        arRenderer = new com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer(pixelFormat, scene, cameraHolder, pendingTasks);

        // Interaction layer initialisation
        Gdx.input.setInputProcessor(preProcessors);

        // Default furniture loading
        if ((optionFlags & 8) == 8) {
            final CommandFactory factory = CommandFactory.instance;
            try {
                // Create a furniture loading action
                final com.talrerel.osmose.visualization.gdxengine.commands.actions.JsonModelLoader command =
                        new com.talrerel.osmose.visualization.gdxengine.commands.actions.JsonModelLoader(factory.context);
                // The true argument generates mipmaps, which the MipMapLinearNearest minification
                // filter on the next lines needs.
                final Texture aoTexture = new Texture(Gdx.files.internal("3d/model/bois_ao.jpg"), true);
                final Texture shadowTexture = new Texture(Gdx.files.internal("3d/model/shadow.jpg"), true);
                aoTexture.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Nearest);
                shadowTexture.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Nearest);
                AssetCleanup.secondaryAssets.addTexture("bois_ao.jpg", aoTexture);
                AssetCleanup.secondaryAssets.addTexture("shadow.jpg", shadowTexture);
                // The model JSON is passed as text read from internal storage, tagged as
                // furniture.
                command.addModel(new Model3D<>(Gdx.files.internal("3d/model/unity_table_repas.g3dj").readString(), null,
                        Model3D.Type.furniture));
                factory.push(command);
            } catch (Exception e) {
                Gdx.app.error(" *** Default furniture missing *** ",
                        "This application should not load default model. " + e.getMessage());
            }
        }
        // GL clear color is global state. Once a selection overlay frame has set 0.5, this 0.58
        // grey does not come back.
        Gdx.gl.glClearColor(0.58f, 0.58f, 0.58f, 1f);
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        // Listener initialization
        scene.setArRenderer(arRenderer);
        scene.setCameraRig(cameraHolder);
        scene.addOverlay(overlayRenderer);

        // Mode manager
        settings.addListener(gestureHandler);
        settings.addListener(arRenderer);
        settings.addListener(scene);
        settings.addListener(SceneRenderer.getInstance());
        settings.addListener(lineEditorMode);
        settings.addListener(filledEditorMode);
        settings.addListener(selectionInput);
        settings.addListener(overlayRenderer);

        // Loop cycle
        layers.add(arRenderer);
        layers.add(commandQueue);
        layers.add(hudRenderer);
        layers.add(textureOverlay);
        layers.add(cameraHolder);
        layers.add(gestureHandler);
        layers.add(scene);
        layers.add(lineEditorMode);
        layers.add(filledEditorMode);
        layers.add(selectionInput);
        layers.add(postProcessor);
        layers.add(poiController);
        layers.add(assetHolder);

        // Loop init
        for (ScreenLifecycle layer : layers) {
            layer.init();
        }

        // Fixed priority input processors after rendering layer initialization
        preProcessors.addProcessor(0, poiController);
        preProcessors.addProcessor(gestureHandler);
    }

    @Override
    public final void resize(int width, int height) {
        Gdx.gl.glViewport(0, 0, width, height);
        // Pipeline projection update
        SceneRenderer pipeline = SceneRenderer.getInstance();
        // The static projection may not exist yet; when it does, it is reset to screen pixels, so
        // (0,0) is the lower-left corner and (width,height) the upper-right.
        if (SceneRenderer.projection != null) {
            SceneRenderer.projection.setToOrtho2D(
                    0,
                    0,
                    width,
                    height
            );
        }
        for (Object renderable : pipeline.renderables) {
        }

        // Every layer gets the new size in list order after the shared projection is updated.
        for (ScreenLifecycle layer : layers) {
            layer.resize(width, height);
        }
    }

    @Override
    public final void render() {
        // Clear screen
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        if (running) {
            for (ScreenLifecycle layer : layers) {
                layer.beginFrame();
            }

            // The status is cleared every frame; in the primary tracking mode the viewport is set
            // back to the full back buffer before the layers update.
            if (session != null) {
                session.getStatus().clear();
                if (session.getStatus().getStatusCode() == TrackingStatus.Modes.MODE_PRIMARY) {
                    Gdx.gl.glViewport(
                            0,
                            0,
                            Gdx.graphics.getWidth(),
                            Gdx.graphics.getHeight()
                    );
                }
            }

            // 3D scene last update
            for (ScreenLifecycle layer : layers) {
                layer.update();
            }
            for (ScreenLifecycle layer : layers) {
            }
            for (ScreenLifecycle layer : layers) {
            }

            // Check overlay filter activation
            FilterShader overlay = null;
            // While the overlay filter is on, the layer rendering and scene pass below draw into
            // its frame buffer instead of the screen. selectionEnabled is true if at least one
            // visible AbstractNode leaf exists.
            if (VisualizationScreen.isOverlayEnabled() && scene.overlay != null) {
                overlay = scene.overlay;
                boolean changed = false;
                for (SceneNode node : SceneNodeRegistry.getInstance().getLeaves()) {
                    if (node instanceof AbstractNode) {
                        final AbstractNode furniture = (AbstractNode) node;
                        if (furniture.isVisible()) {
                            changed = true;
                            break;
                        }
                    }
                }
                overlay.selectionEnabled = changed;
                overlay.frameBuffer.begin();
                Gdx.gl.glViewport(0, 0, overlay.frameBuffer.getWidth(), overlay.frameBuffer.getHeight());
                Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT | GL20.GL_COLOR_BUFFER_BIT);
                // With a visible node present, alpha writes are masked, so the buffer's alpha
                // keeps the value from the clear just above.
                if (overlay.selectionEnabled) {
                    Gdx.gl20.glColorMask(true, true, true, false);
                } else {
                    Gdx.gl20.glColorMask(true, true, true, true);
                }
            }
            for (ScreenLifecycle layer : layers) {
                layer.preRender();
            }

            // Update before render
            SceneRenderer.update();

            for (ScreenLifecycle layer : layers) {
                layer.render();
            }
            // Scene render call
            if (settings.controller == RenderModeManager.RenderMode.RENDER_MODE_VIEWER || settings.controller == RenderModeManager.RenderMode.RENDER_MODE_FREEZE || settings.controller == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER || settings.controller == RenderModeManager.RenderMode.RENDER_MODE_Y_UP_EDITION) {
                SceneRenderer.draw(SceneRenderer.PassType.SCENE, true);
            } else {
                // Avoid scene compute if no model update
                SceneRenderer.draw(SceneRenderer.PassType.SCENE, renderPending);
                renderPending = false;
            }
            for (ScreenLifecycle layer : layers) {
            }
            // Render selection overlay
            if (VisualizationScreen.isOverlayEnabled() && overlay != null) {
                overlay.frameBuffer.end();
                Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                Gdx.gl.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
                Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
                overlay.begin(null, null);
                overlay.render(null);
                overlay.end();
            }
            // The HUD pass runs after the composite, so the HUD is drawn on top of it.
            SceneRenderer.draw(SceneRenderer.PassType.HUD, false);
            // Late render
            for (ScreenLifecycle layer : layers) {
                layer.endFrame();
            }

            // Reset task queue
            if (!pendingTasks.isEmpty()) {
                final boolean hasLifecycle = (this.arActive && this.arDelayFrames == 0
                        && settings.controller == RenderModeManager.RenderMode.RENDER_MODE_AR);
                final boolean noLifecycle = (!this.arActive && settings.controller != RenderModeManager.RenderMode.RENDER_MODE_AR);
                if (hasLifecycle || noLifecycle) {
                    for (final Resettable task : pendingTasks) {
                        if (task != null) {
                            task.reset();
                        }
                    }
                    pendingTasks.clear();
                }
            }
            // Decrease initial frames skipped in AR capture
            if (this.arActive && this.arDelayFrames > 0) {
                --arDelayFrames;
            }
        } else {
            // A paused frame draws both passes without layer callbacks; false skips the scene
            // recompute.
            SceneRenderer.draw(SceneRenderer.PassType.SCENE, false);
            SceneRenderer.draw(SceneRenderer.PassType.HUD, false);
        }
    }

    @Override
    public final void pause() {
        // Only stops the layer loop in render; nothing is released here.
        running = false;
    }

    @Override
    public final void resume() {
        running = true;
    }

    @Override
    public final void dispose() {
        // Main view objects
        if (scene != null) {
            scene.dispose();
        }
        if (settings != null) {
            settings.dispose();
        }
        // The AR background owns the plane, its model batch, the shader held in offscreenBuffer
        // and the camera texture; each is freed if present.
        if (this.arRenderer != null) {
            final com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer renderer = this.arRenderer;
            if (renderer.plane != null) {
                renderer.plane.dispose();
            }
            renderer.plane = null;
            if (renderer.modelBatch != null) {
                renderer.modelBatch.dispose();
                renderer.modelBatch = null;
            }
            if (renderer.offscreenBuffer != null) {
                renderer.offscreenBuffer.dispose();
                renderer.offscreenBuffer = null;
            }
            renderer.renderContext = null;
            if (renderer.texture != null) {
                renderer.texture.dispose();
            }
            renderer.texture = null;
        }
        // The cameras are only dropped; afterwards setPose would hit a null camera.
        if (this.cameraHolder != null) {
            final CameraRig rig = this.cameraHolder;
            rig.orthoCamera = null;
            rig.perspectiveCamera = null;
        }
        if (gestureHandler != null) {
            final CameraController controller = gestureHandler;
            controller.deactivate();
            controller.cameraSettings = null;
        }
        // Loading task queue
        if (this.commandQueue != null) {
            final CommandQueue queue = this.commandQueue;
            queue.pending.clear();
            queue.executed.clear();
            queue.undone.clear();
        }
        if (this.assetHolder != null) {
            final OverlayRenderer holder = this.assetHolder;
            if (holder.spriteBatch != null) {
                holder.spriteBatch.dispose();
            }
            if (holder.shapeRenderer != null) {
                holder.shapeRenderer.dispose();
            }
            holder.spriteBatch = null;
            holder.shapeRenderer = null;
            holder.overlay = null;
        }
        if (lineEditorMode != null) {
            lineEditorMode.dispose();
        }
        if (filledEditorMode != null) {
            filledEditorMode.dispose();
        }
        if (selectionInput != null) {
            selectionInput.dispose();
        }
        // Filters
        if (postProcessor != null) {
            final MaskRenderer mask = postProcessor;
            if (mask.maskShader != null) {
                mask.maskShader.dispose();
            }
            if (mask.maskTexture != null) {
                mask.maskTexture.dispose();
            }
            mask.maskTexture = null;
            mask.maskShader = null;
            if (mask.quadMesh != null) {
                mask.quadMesh.dispose();
                mask.quadMesh = null;
            }
        }
        if (overlayRenderer != null) {
            overlayRenderer.dispose();
        }
        // Front end
        if (textureOverlay != null) {
            final HudScreen hud = textureOverlay;
            // The stage, batch and skin are freed only when the screen was marked initialised,
            // either by bit 0x10 or by the screen itself; the fields are nulled either way.
            if (hud.initialized) {
                if (hud.stage != null) {
                    hud.stage.dispose();
                }
                if (hud.batch != null) {
                    hud.batch.dispose();
                }
                if (hud.skin != null) {
                    // The font is held only inside the label style, so the skin does not free it.
                    hud.skin.get("default", Label.LabelStyle.class).font.dispose();
                    hud.skin.dispose();
                }
            }
            hud.stage = null;
            hud.batch = null;
            hud.skin = null;
        }
        if (hudRenderer != null) {
            final ToolbarScreen toolbar = hudRenderer;
            if (toolbar.stage != null) {
                toolbar.stage.dispose();
            }
            if (toolbar.batch != null) {
                toolbar.batch.dispose();
            }
            if (toolbar.skin != null) {
                // Same font handling as the HUD screen above, but without an initialised check.
                toolbar.skin.get("default", Label.LabelStyle.class).font.dispose();
                toolbar.skin.dispose();
            }
            toolbar.stage = null;
            toolbar.batch = null;
            toolbar.skin = null;
        }

        // Global scene asset reset
        AssetCleanup.disposeAll();
        arActive = false;
        initialized = false;
        layers.clear();
        pendingTasks.clear();
        SceneRenderer.reset();
    }

    @Override
    public final void setPose(
            float position_x,
            float position_y,
            float position_z,
            float up_x,
            float up_y,
            float up_z,
            float direction_x,
            float direction_y,
            float direction_z,
            float location_x,
            float location_y,
            float location_z
    ) {
        final Quaternion axisTransform = new Quaternion();
        axisTransform.setFromAxis(1.0f, 0.0f, 0.0f, -90.0f);
        final PerspectiveCamera camera = cameraHolder.perspectiveCamera;
        // Position, direction and up update
        camera.position.set(position_x, position_y, position_z);
        camera.direction.set(direction_x, direction_y, direction_z);
        camera.up.set(up_x, up_y, up_z);
        // Apply transform
        camera.position.mul(axisTransform);
        camera.direction.mul(axisTransform).nor();
        camera.up.mul(axisTransform).nor();
        // The location is reduced to a unit direction, negated and rotated. For example, location
        // (0,0,2) becomes (0,0,1), then (0,0,-1), then (0,-1,0).
        cameraHolder.cameraPosition.set(location_x, location_y, location_z).nor().scl(-1f).mul(axisTransform);
        // Makes the next frame in a non-forced mode recompute the scene pass.
        renderPending = true;
        if (scene.gestureController != null) {
            // Counts received poses on the gesture controller when one exists.
            scene.gestureController.frameCount++;
        }
        // Update tracking label
        if ((optionFlags & 2) == 2 && session != null) {
            final String label = session.getStatus().getLabel();
            if (scene.gestureController != null) {
                scene.gestureController.arStatus = label;
            }
        }
    }

    @Override
    public final void setPosition(final Vector2 direction) {
        if (scene != null
                && scene.sceneModel != null
                && settings.controller == RenderModeManager.RenderMode.RENDER_MODE_AR) {
            scene.sceneModel.setFootprint(direction);
        }
    }

    @Override
    public final void setEnabled(final boolean active) {
        this.arActive = active;
        if (active) {
            final com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer renderer = this.arRenderer;
            final TrackingProvider provider = session;
            // First activation builds the camera background plane
            if (renderer.arActive) {
                final TrackingStatus status = provider.getStatus();
                final VisualizationScreen screen = renderer.context;
                // AR state changes from the tracker are forwarded to the scene from this point on.
                provider.getObservables().getArState().addListener(new ArStateListener(screen));
                // The view finder is created on the scene's camera rig but starts hidden.
                screen.viewFinder = new ViewFinder(screen.sceneIndex);
                screen.viewFinder.attach(screen.cameraRig);
                screen.viewFinder.hide();
                // The camera frame fills the screen; the tracker binds it on texture unit 0, which
                // the plane samples.
                renderer.setFrameSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                renderer.plane = new PlaneModel(renderer.format, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
                        1f, 1f, GL20.GL_NONE);
                renderer.plane.model.materials.first().set(new IntAttribute(AttributeKeys.TEXTURE_INDEX, 0));
                // The binder is created with method 0, which is round-robin in libGDX. Its offset
                // of sampleCount + 1 keeps the lower texture units free for the
                // background plane.
                renderer.renderContext = new RenderContext(new DefaultTextureBinder(0, renderer.sampleCount + 1));
                renderer.modelBatch = new ModelBatch(renderer.renderContext);
                renderer.renderable = new Renderable();
                renderer.plane.model.nodes.get(0).parts.get(0).setRenderable(renderer.renderable);
                // The shader is stored in offscreenBuffer and set as the renderable's shader, so
                // the model batch draws the plane with it.
                renderer.offscreenBuffer = new DiffuseTextureShader(renderer.renderable);
                renderer.offscreenBuffer.init();
                renderer.renderable.shader = renderer.offscreenBuffer;
                renderer.initialized = true;
                // An item that arrived before initialisation is queued now that the renderer can
                // draw it.
                if (renderer.pendingItem != null) {
                    renderer.renderQueue.add(renderer.pendingItem);
                }
                renderer.arActive = false;
            }
        }
    }

    /**
     * Tasks are reset in render only when the AR state allows it; a task added twice is reset
     * twice.
     */
    public final void addPendingTask(final Resettable instance) {
        pendingTasks.add(instance);
    }

    /**
     * Used by the secondary asset manager and its loaders, so models and outlines can load from
     * absolute paths outside the internal assets.
     */
    public static final class AbsoluteFileResolver implements FileHandleResolver {

        @Override
        public final FileHandle resolve(final String fileName) {
            return Gdx.files.absolute(fileName);
        }
    }
}
