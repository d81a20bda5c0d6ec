/*
 * Draws a full-screen background plane and swaps it as the render mode changes: a gradient plane
 * for the viewer, a captured-photo plane for the editor-type modes, and no plane in AR, where
 * arActive is set. onModeChangedDetailed disposes the old plane, builds the new one and queues the
 * item. applyCameraDirection turns a photo into a pending texture, which the next render() crops
 * to the screen's aspect ratio and puts on the material. onCapturePose makes render() grab the
 * screen after drawing and publish it on captureQueue.
 */
package com.talrerel.osmose.visualization.gdxengine.background;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.events.Publisher;
import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.visualization.gdxengine.geometry.ScreenCapture;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;
import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.ScreenLifecycle;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.shader.DiffuseTextureShader;

import java.util.ArrayList;

public final class SceneRenderer
    implements SceneComponent, RenderModeListener, ScreenLifecycle {

  /**
   * The colours are built from packed integer values through Color's int constructor.
   */
  public static final Color DEFAULT_COLOR = new Color(555819519);
  private static final Color BACKGROUND_COLOR = new Color(-84215041);
  private static final Color BACKGROUND_COLOR_ALT = new Color(-589505281);

  public final Pixmap.Format format;

  public final int sampleCount;

  public final VisualizationScreen context;

  private final CameraRig cameraHolder;

  public PlaneModel plane;
  public OrthographicCamera camera;
  public ModelBatch modelBatch;
  public RenderContext renderContext;
  public Renderable renderable;

  public DiffuseTextureShader offscreenBuffer;

  public boolean initialized;

  public boolean arActive;
  public Resettable pendingItem;

  public Texture texture;
  /** The capture texture that render() last put on the plane's material. */
  private Texture shownTexture;
  /**
   * These are read from Gdx.graphics when the object is created, so the libGDX graphics backend
   * must already exist; resize() replaces them.
   */
  private float width = Gdx.graphics.getWidth();
  private float height = Gdx.graphics.getHeight();
  private boolean capturePending;
  private boolean textureDirty;
  private int textureWidth;
  private int textureHeight;
  private CameraDirectionData captureTarget;
  private float savedFieldOfView;
  /**
   * Starts as the controller's current mode and is updated on every detailed mode change; render()
   * uses it to decide between texture swap and AR handling.
   */
  private RenderMode renderMode;

  public final ArrayList<Resettable> renderQueue;

  public Publisher<CameraDirectionData> captureQueue;

  public SceneRenderer(
      final Pixmap.Format format,
      final VisualizationScreen context,
      final CameraRig cameraHolder,
      final ArrayList<Resettable> renderQueue) {
    this.format = format;
    this.sampleCount = 7;
    this.context = context;
    this.cameraHolder = cameraHolder;
    this.renderMode = context.renderModeManager.controller;
    this.renderQueue = renderQueue;
    this.captureQueue = new Publisher<CameraDirectionData>();
    // The publisher is shared through context.directionPublisher, so captures published in render() reach
    // whoever listens there.
    context.directionPublisher = this.captureQueue;
  }

  @Override
  public final void onChanged() {}

  @Override
  public final void onModeChangedDetailed(
      final RenderMode previousMode,
      final RenderMode mode,
      final Resettable item) {
    switch (mode) {
      case RENDER_MODE_AR:
        // Entering AR drops the background plane and keeps the item in pendingItem instead of
        // queueing it. A change from AR to AR does nothing.
        if (previousMode != RenderMode.RENDER_MODE_AR) {
          this.disposeScene();
          this.arActive = true;
          this.pendingItem = item;
        }
        break;

      case RENDER_MODE_VIEWER:
        if (previousMode == RenderMode.RENDER_MODE_AR) {
          this.disposeArScene();
        }

        // Leaving freeze, the white-page viewer or a 2D editor frees their image plane before the
        // gradient plane is built.
        if (previousMode == RenderMode.RENDER_MODE_FREEZE
            || previousMode == RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER
            || previousMode.is2DEditor()) {
          this.disposeScene();
        }
        this.initEditorScene();
        this.renderQueue.add(item);
        break;

      case RENDER_MODE_FREEZE:
      case RENDER_MODE_LINE_EDITOR:
      case RENDER_MODE_EDITOR:
      case RENDER_MODE_WHITE_PAGE_EDITOR:
      case RENDER_MODE_WHITE_PAGE_VIEWER:
      case RENDER_MODE_Y_UP_EDITION:
        if (previousMode == RenderMode.RENDER_MODE_AR) {
          this.disposeArScene();
        }
        if (previousMode == RenderMode.RENDER_MODE_VIEWER) {
          this.disposeScene();
        }
        // From any other mode, a new image plane is built. From these modes the existing plane is
        // kept, and initialized is true only when the new mode is freeze, white-page viewer or
        // Y-up edition. Example: freezing, then going to the editor keeps the plane but sets
        // initialized false, so render() draws no background.
        if (previousMode != RenderMode.RENDER_MODE_FREEZE
            && previousMode != RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER
            && previousMode != RenderMode.RENDER_MODE_Y_UP_EDITION
            && !previousMode.is2DEditor()) {
          this.initImageScene();
        } else {
          this.initialized =
              !mode.equals(RenderMode.RENDER_MODE_FREEZE)
                  && !mode.equals(RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)
                  && !mode.equals(RenderMode.RENDER_MODE_Y_UP_EDITION)
                  ? false
                  : true;
        }
        this.renderQueue.add(item);
        break;

      default:
        break;
    }
    // Recorded for every mode, including those the switch ignores.
    this.renderMode = mode;
  }

  @Override
  public final void onModeChanged(
      final RenderMode previousMode, final RenderMode mode) {}

  /** Size of the camera frame that the AR plane shows. */
  public final void setFrameSize(final int frameWidth, final int frameHeight) {
    // applyCameraDirection also overwrites these with each new photo's size; render() compares
    // them with the screen size to crop the image.
    this.textureWidth = frameWidth;
    this.textureHeight = frameHeight;
  }

  /** Builds a gradient background plane. */
  private void initEditorScene() {
    this.plane =
        new PlaneModel(
            this.width, this.height, BACKGROUND_COLOR, BACKGROUND_COLOR_ALT);
    this.modelBatch = new ModelBatch();
    this.renderable = new Renderable();
    // Copies the plane's only part into the renderable that modelBatch draws.
    this.plane.model.nodes.get(0).parts.get(0).setRenderable(this.renderable);
    // The item group is rebuilt only when the gradient plane is built.
    this.context.sceneModel.rebuildItemGroup();
    this.initialized = true;
  }

  /** Builds a textured background plane showing a captured image. */
  private void initImageScene() {
    this.plane =
        new PlaneModel(
            this.width,
            this.height,
            new Pixmap((int) this.width, (int) this.height, Pixmap.Format.RGB888));
    this.modelBatch = new ModelBatch();
    this.renderable = new Renderable();
    // The blank pixmap only gives a first texture. The dirty flag lets the next render() put the
    // latest capture on the plane when one exists in freeze or white-page viewer mode.
    this.textureDirty = true;
    this.plane.model.nodes.get(0).parts.get(0).setRenderable(this.renderable);
    this.initialized = true;
  }

  private void disposeArScene() {
    // Resources are freed only when an offscreen buffer exists, but arActive and initialized are
    // cleared in every case.
    if (this.initialized) {
      if (this.offscreenBuffer != null) {
        this.offscreenBuffer.dispose();
        this.offscreenBuffer = null;
        this.renderable = null;
        if (this.plane != null) {
          this.plane.dispose();
        }
        if (this.modelBatch != null) {
          this.modelBatch.dispose();
        }
        this.renderContext = null;
      }
    }
    this.arActive = false;
    this.initialized = false;
  }

  private void disposeScene() {
    if (this.initialized || this.plane != null) {
      if (this.plane != null) {
        this.plane.dispose();
        this.plane = null;
      }
      if (this.modelBatch != null) {
        this.modelBatch.dispose();
        this.modelBatch = null;
      }
    }
    // Cleared even when nothing was initialized; the nulled fields keep a repeated call from
    // disposing again.
    this.initialized = false;
  }

  /**
   * Adjusts the perspective camera's vertical field of view so that a frustum of the given
   * height fits the screen height.
   */
  public final void setFieldOfView(
      final int frustumHeight, final float fieldOfView) {
    // The field of view is rescaled through its tangent: new fov =
    // 2·atan(tan(fov/2)·screenHeight/frustumHeight). Example: fov 60, screen height 1000, frustum
    // height 2000 gives tan 30° = 0.577, times 0.5 = 0.289, atan = 16.1°, so 32.2°. A frustum
    // height of 0 gives an infinite ratio, and the fov becomes 180.
    final float ratio =
        (float) Math.tan(fieldOfView * MathUtils.degreesToRadians / 2.0f);
    final float halfScreenHeight = this.height / 2.0f;
    final float halfFrustumHeight = frustumHeight / 2.0f;
    this.cameraHolder.perspectiveCamera.fieldOfView =
        (float) Math.atan(ratio * halfScreenHeight / halfFrustumHeight)
            * 2.0f
            * MathUtils.radiansToDegrees;

    this.cameraHolder.perspectiveCamera.update();
  }

  @Override
  public final void init() {
    // setToOrtho places the camera at half the screen size, and the translate moves it back to the
    // origin, so the screen centre matches the origin-centred plane.
    this.camera = new OrthographicCamera(this.width, this.height);
    this.camera.setToOrtho(false, this.width, this.height);
    this.camera.translate(-(this.width / 2.0f), -(this.height / 2.0f));
    this.camera.update();
    // At init, AR only sets arActive; the viewer gets the gradient plane and the other listed
    // modes get the image plane.
    switch (this.context.renderModeManager.controller) {
      case RENDER_MODE_AR:
        this.arActive = true;
        break;
      case RENDER_MODE_VIEWER:
        this.initEditorScene();
        break;
      case RENDER_MODE_FREEZE:
      case RENDER_MODE_LINE_EDITOR:
      case RENDER_MODE_EDITOR:
      case RENDER_MODE_WHITE_PAGE_EDITOR:
      case RENDER_MODE_WHITE_PAGE_VIEWER:
      case RENDER_MODE_Y_UP_EDITION:
        this.initImageScene();
        break;

      default:
        break;
    }
  }

  @Override
  public final void resize(final int width, final int height) {
    this.width = width;
    this.height = height;
    // In AR nothing is disposed, and init() only sets arActive again.
    if (this.context.renderModeManager.controller != RenderMode.RENDER_MODE_AR) {
      this.disposeScene();
    }
    this.init();
  }

  @Override
  public final void render() {
    if (this.textureDirty) {
      // Only freeze and white-page viewer use a pending capture; in other modes the flag stays set
      // until one of these modes is reached.
      if ((this.renderMode == RenderMode.RENDER_MODE_FREEZE
              || this.renderMode == RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)
          && this.texture != null) {
        final Vector2 bundleCoordX = new Vector2();
        final Vector2 bundleCoordY = new Vector2();
        final int captureWidth = this.textureWidth;
        final int captureHeight = this.textureHeight;
        final float captureFieldOfView = this.savedFieldOfView;
        bundleCoordX.set(0.0f, 1.0f);
        bundleCoordY.set(0.0f, 1.0f);

        // Crop the captured image's texture coordinates so it fills the screen
        // while keeping its aspect ratio.
        if (captureWidth != (int) this.width
            || captureHeight != (int) this.height) {
          float adjustedWidth = this.width;
          float adjustedHeight = captureHeight * (this.width / captureWidth);

          if (adjustedHeight < this.height) {
            adjustedWidth =
                (captureWidth / (float) captureHeight) * this.height;
            adjustedHeight = this.height;
          }

          // Only the case that crops the height refits the perspective camera's field of view.
          if ((int) adjustedWidth == (int) this.width) {
            final float ratio = (1.0f - (this.height / adjustedHeight)) / 2.0f;
            bundleCoordY.set(ratio, 1.0f - ratio);
            this.setFieldOfView((int) adjustedHeight, captureFieldOfView);
          } else if ((int) adjustedHeight == (int) this.height) {
            final float ratio = (1.0f - (this.width / adjustedWidth)) / 2.0f;
            bundleCoordX.set(ratio, 1.0f - ratio);
          }
        }

        if (this.plane.model != null) {
          final Mesh mesh =
              this.plane.model.nodes.get(0).parts.get(0).meshPart.mesh;
          // Nine floats per vertex is the image plane's layout (3 position, 4 colour, 2 texture),
          // so the last two floats of each of its four vertices are u and v. The gradient plane
          // has 7 floats per vertex, so it is skipped.
          if (mesh.getVertexSize() / 4 == 9) {
            final float[] vertices =
                new float[
                    mesh.getNumVertices() * (mesh.getVertexSize() / 4)];
            mesh.getVertices(vertices);
            // In mesh order, the first two vertices take the upper v bound and the last two the
            // lower one, so the image's v axis is flipped against the vertex order.
            vertices[(mesh.getVertexSize() / 4 * 1) - 2] = bundleCoordX.x;
            vertices[(mesh.getVertexSize() / 4 * 1) - 1] = bundleCoordY.y;
            vertices[(mesh.getVertexSize() / 4 * 2) - 2] = bundleCoordX.y;
            vertices[(mesh.getVertexSize() / 4 * 2) - 1] = bundleCoordY.y;
            vertices[(mesh.getVertexSize() / 4 * 3) - 2] = bundleCoordX.y;
            vertices[(mesh.getVertexSize() / 4 * 3) - 1] = bundleCoordY.x;
            vertices[(mesh.getVertexSize() / 4 * 4) - 2] = bundleCoordX.x;
            vertices[(mesh.getVertexSize() / 4 * 4) - 1] = bundleCoordY.x;
            mesh.setVertices(vertices);
          }
        }

        // The material is rebuilt holding only the depth-test setting and the new texture.
        this.renderable.material.clear();
        this.renderable.material.set(
            new DepthTestAttribute(GL20.GL_NONE),
            TextureAttribute.createDiffuse(this.texture));
        // The capture shown until now is released once the new one has replaced it.
        if (this.shownTexture != null && this.shownTexture != this.texture) {
          this.shownTexture.dispose();
        }
        this.shownTexture = this.texture;
        this.textureDirty = false;
      }
    }

    this.camera.update();

    // Nothing is drawn until a plane exists. In AR, drawing is wrapped in the render context when
    // one is set.
    if (this.initialized) {
      if (this.renderMode == RenderMode.RENDER_MODE_AR) {
        if (this.renderContext != null) {
          this.renderContext.begin();
        }
      }

      this.modelBatch.begin(this.camera);
      this.modelBatch.render(this.renderable);
      this.modelBatch.end();

      if (this.renderMode == RenderMode.RENDER_MODE_AR) {
        if (this.renderContext != null) {
          this.renderContext.end();
        }
      }
    }

    // The grab comes after this frame's background is drawn, and each request gives one publish.
    if (this.capturePending) {
      this.captureTarget.photo = ScreenCapture.capture();
      this.captureQueue.publish(this.captureTarget);
      this.capturePending = false;
    }
  }

  @Override
  public final void pause() {}

  @Override
  public final void resume() {}

  @Override
  public final void hide() {}

  @Override
  public final void show() {}

  @Override
  public final void onCapturePose(final CameraDirectionData target) {
    // Only records the target; the screen is grabbed at the end of the next render().
    this.captureTarget = target;
    this.capturePending = true;
  }

  @Override
  public final void applyCameraDirection(final CameraDirectionData _captureData) {
    // Data without a photo copies its pose into the stored target and is ignored when there is
    // none. Data with a photo becomes the target, and its photo becomes the next texture.
    if (this.captureTarget != null && _captureData.photo == null) {
      this.captureTarget.position = _captureData.position;
      this.captureTarget.direction = _captureData.direction;
      this.captureTarget.up = _captureData.up;
      this.captureTarget.fov = _captureData.fov;
    } else if (_captureData.photo != null) {
      this.captureTarget = _captureData;
      this.textureDirty = true;
      this.textureWidth = _captureData.photo.getWidth();
      this.textureHeight = _captureData.photo.getHeight();
      this.savedFieldOfView = _captureData.fov;
      // A texture that the plane still shows is released by render() once it is replaced.
      if (this.texture != null && this.texture != this.shownTexture) {
        this.texture.dispose();
      }
      this.texture = new Texture(_captureData.photo);
      // The pixmap is disposed once its texture exists, so callers must not use it after this
      // call.
      if (_captureData.photo != null) {
        _captureData.photo.dispose();
      }
    }
  }
}
