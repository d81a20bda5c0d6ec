/*
 * Keeps one shared renderer, created lazily, that owns the model batch, sprite batch, shape
 * renderer and the list of renderables, and draws them in either a 3D scene pass or a 2D HUD pass
 * chosen by PassType. update and draw both return at once while the render-mode callback has set
 * 2D editor mode. Cameras, the HUD projection and the renderables list are public, so callers must
 * fill them before drawing. reset disposes the batches and drops the instance, so the next
 * getInstance builds a new one.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.profiling.GLProfiler;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.visualization.gdxengine.shader.SceneShaderProvider;
import com.talrerel.osmose.visualization.gdxengine.shader.ShaderSettings;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

/**
 * The 3D renderer
 */
public final class SceneRenderer implements RenderModeListener {

  private final ModelBatch modelBatch;
  private final SpriteBatch spriteBatch;
  private final ShapeRenderer shapeRenderer;
  /**
   * Set by getInstance on first use and cleared by reset.
   */
  private static SceneRenderer instance;
  /**
   * Applied to both the shape renderer and the sprite batch in the HUD pass, so it must be set
   * before that pass runs.
   */
  public static Matrix4 projection;
  /**
   * Specifies if we are in 2D Editor Mode
   */
  public boolean is2DEditor;
  public Camera sceneCamera; // the scene camera
  public Camera overlayCamera; // camera for the overlay pass

  /**
   * Shader settings handed to the scene shader provider
   */
  public final Array<ShaderSettings> overlays = new Array<>();
  /**
   * Shared with modelBatch; draw begins and ends it together with the batch.
   */
  private RenderContext renderContext;
  public int quality;
  /**
   * Scratch list cleared at the start of every draw call and filled in the scene pass with the
   * selected renderables.
   */
  private final Array<Renderable2> pickedItems = new Array<Renderable2>();

  public final Vector3 origin = new Vector3();

  public float scaleX = 1;
  public float scaleY = 1;

  /**
   * Drawn and updated in list order, so this order is also the draw order.
   */
  public final Array<Renderable2> renderables = new Array<Renderable2>();

  public enum SceneLevel {
    SCENE_LOW, SCENE_MEDIUM, SCENE_HIGH, GRADIENT_SHADER

  }

  /**
   * Quality level of the render
   */
  public static final class Quality {

    protected Quality() {
    }
    public static final int QUALITY_LOW = 1;
    public static final int QUALITY_MEDIUM = 2;
    public static final int QUALITY_HIGH = 3;
    private static final int[] VALUES = { QUALITY_LOW, QUALITY_MEDIUM, QUALITY_HIGH };

    public static int[] values() {
      // Returns a copy so callers cannot change the table of levels.
      return VALUES.clone();
    }
  }

  /**
   * Pass types
   */
  public static final class PassType {

    protected PassType() {
    }

    public static final int SCENE = 1;
    public static final int HUD = 2;
    private static final int[] VALUES = { SCENE, HUD };

    public static int[] values() {
      // Returns a copy so callers cannot change the table of pass types.
      return VALUES.clone();
    }
  }

  /**
   * Disposes all batch instances and drops the shared renderer.
   */
  public static void reset() {
    if (instance != null) {
      if (instance.modelBatch != null) {
        instance.modelBatch.dispose();
      }
      if (instance.spriteBatch != null) {
        instance.spriteBatch.dispose();
      }
      if (instance.shapeRenderer != null) {
        instance.shapeRenderer.dispose();
      }
      instance.renderables.clear();
      instance.overlays.clear();
      instance.sceneCamera = null;
      instance.overlayCamera = null;
      // Cameras and lists are cleared first because a caller may still hold this object after the
      // shared reference is dropped.
      instance = null;
    }
  }

  /**
   * Initialize the renderer and its various batches
   */
  private SceneRenderer() {
    // In this branch quality stays 0, and the batch uses the default shaders.
    if (AssetCleanup.assetsDisposed) {
      renderContext = new RenderContext(new RoundRobinTextureBinder());
      this.modelBatch = new ModelBatch(renderContext);
    } else {
      // Unlike the other branch, the batch gets SceneShaderProvider built over this renderer's
      // overlays array.
      renderContext = new RenderContext(new RoundRobinTextureBinder());
      this.quality = Quality.QUALITY_HIGH;
      this.modelBatch = new ModelBatch(renderContext, new SceneShaderProvider(this.overlays));
    }
    this.spriteBatch = new SpriteBatch();
    this.shapeRenderer = new ShapeRenderer();
  }

  /** The profiler behind the "Profilage" logs; libGDX keeps one per Graphics. */
  private static GLProfiler profiler;

  public static GLProfiler getProfiler() {
    // Created once and reused; each logged pass resets it, so the counts cover only the pass just
    // drawn.
    if ( profiler == null ) {
      profiler = new GLProfiler( Gdx.graphics );
    }
    return profiler;
  }

  public static SceneRenderer getInstance() {
    if (instance == null) {
      instance = new SceneRenderer();
    }
    return instance;
  }

  public static void removeRenderable(final Renderable2 renderable) {
    // Removal compares by reference, and reset runs on the renderable even if it was not in the
    // list.
    SceneRenderer.getInstance().renderables.removeValue(renderable, true);
    renderable.reset();
  }

  public static void draw( final int passType, boolean withCustomShaders ) {
    SceneRenderer r = SceneRenderer.getInstance();
    // Nothing for Editor 2D
    if ( r.is2DEditor ) { return; }
    r.pickedItems.clear();
    switch ( passType ) {
    case PassType.SCENE:
      // With custom shaders, visible renderables are drawn with the scene camera under depth
      // testing and culling. Otherwise the batch opens straight on the overlay camera, nothing is
      // drawn, and pickedItems stays empty.
      if ( withCustomShaders ) {
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glEnable(GL20.GL_CULL_FACE);

        r.modelBatch.begin(r.sceneCamera);
        r.renderContext.begin();
        for ( final Renderable2 renderable : r.renderables ) {
          if ( renderable.visible ) {
            renderable.render( r.modelBatch, null );
          }
          // Selected items are collected whether they are visible or not.
          if ( renderable.isSelected() && VisualizationScreen.isOverlayEnabled() ) {
            r.pickedItems.add( renderable );
          }
        }
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        // Changing the camera on an open batch first flushes what was queued with the scene
        // camera.
        r.modelBatch.setCamera( r.overlayCamera );
      } else {
        r.modelBatch.begin( r.overlayCamera );
        r.renderContext.begin();
      }
      for ( Renderable2 overlay : r.renderables ) {
      }
      // The batch is ended before the render context, so its flush still runs inside the context.
      r.modelBatch.end();
      r.renderContext.end();

      // Drawing the selected items with only alpha writable leaves the colour image unchanged and
      // marks their pixels in alpha. Each picked item must be a SceneModel, or the cast throws
      // ClassCastException.
      if ( r.pickedItems.size != 0 ) {
        // Selected items are drawn into the alpha channel only
        Gdx.gl20.glColorMask( false, false, false, true );
        r.modelBatch.begin( r.sceneCamera );
        r.renderContext.begin();
        for ( Renderable2 pickedItem : r.pickedItems ) {
          ((SceneModel)pickedItem).blackenMaterials();
          pickedItem.render( r.modelBatch, null );
        }
        r.modelBatch.end();
        r.renderContext.end();
        // The full colour mask is restored before the materials, so later passes write all
        // channels again.
        Gdx.gl20.glColorMask( true, true, true, true );
        for ( Renderable2 overlay : r.pickedItems ) {
          ((SceneModel)overlay).restoreMaterials();
        }
      }
      // Logs the counts gathered since the last reset and then resets them.
      if ( VisualizationListener.profilingEnabled ) {
        Gdx.app.error( "Profilage", "[3D] Draw calls " + getProfiler().getDrawCalls() );
        Gdx.app.error( "Profilage", "[3D] Texture binding " + getProfiler().getTextureBindings() );
        getProfiler().reset();
      }
      break;
    case PassType.HUD:
      // Blending is enabled for both stages; shapes are drawn before sprites, so text lands on top
      // of backgrounds.
      Gdx.gl.glEnable( GL20.GL_BLEND );
      Gdx.gl.glBlendFunc( GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA );
      r.shapeRenderer.setProjectionMatrix( projection );
      r.shapeRenderer.begin( ShapeRenderer.ShapeType.Filled );
      for ( final Renderable2 renderable : r.renderables ) {
        if ( renderable.visible ) {
          renderable.drawShapes( r.shapeRenderer );
        }
      }
      r.shapeRenderer.end();
      r.spriteBatch.setProjectionMatrix( projection );
      r.spriteBatch.begin();
      for ( final Renderable2 renderable : r.renderables ) {
        if ( renderable.visible ) {
          renderable.drawSprites( r.spriteBatch );
        }
      }
      r.spriteBatch.end();
      Gdx.gl.glDisable( GL20.GL_BLEND );

      if ( VisualizationListener.profilingEnabled ) {
        Gdx.app.error( "Profilage", "[HUD] Draw calls " + getProfiler().getDrawCalls() );
        Gdx.app.error( "Profilage", "[HUD] Texture binding " + getProfiler().getTextureBindings() );
        getProfiler().reset();
      }
      break;
    }
  }

  public static void update() {
    SceneRenderer scene = SceneRenderer.getInstance();
    if (scene.is2DEditor) {
      return;
    }
    for (final Renderable2 renderable : scene.renderables) {
      // Every renderable in the list is updated, visible or not.
      renderable.update();
    }
  }

  @Override
  public void onChanged() {

  }

  @Override
  public void onModeChangedDetailed(final RenderModeManager.RenderMode previous, final RenderModeManager.RenderMode mode,
      final Resettable previousRenderer) {
    // Of the three callbacks, only this one changes state; its mode decides whether update and
    // draw do anything.
    this.is2DEditor = mode.is2DEditor();
  }

  @Override
  public void onModeChanged(final RenderModeManager.RenderMode renderMode, final RenderModeManager.RenderMode mode) {

  }
}
