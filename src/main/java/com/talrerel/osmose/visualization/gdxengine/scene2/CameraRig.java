/*
 * Builds and keeps the scene's two cameras: an orthographic one sized to the screen, and a
 * perspective one placed at a fixed point and looking at the origin. Through the screen lifecycle
 * it updates both cameras each frame, hands them to the scene renderer before drawing, and resizes
 * them when the window changes. The perspective camera's pose can be captured into a
 * CameraDirectionData or applied from one. The render mode manager passed in decides whether a
 * resize recomputes the field of view.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraController;
import com.talrerel.osmose.visualization.gdxengine.background.SceneComponent;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;

public final class CameraRig implements SceneComponent, ScreenLifecycle {

  private final RenderModeManager renderModeManager;

  public OrthographicCamera orthoCamera;
  public PerspectiveCamera perspectiveCamera;

  /**
   * Starting position of the perspective camera. It is copied into the camera's position by set,
   * so later camera moves leave this vector unchanged.
   */
  private final Vector3 cameraTarget = new Vector3(2000, 2000, 2000);
  public final Vector3 cameraPosition = new Vector3();

  public CameraRig(final RenderModeManager renderModeManager) {
    this.orthoCamera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    this.orthoCamera.setToOrtho(false);
    // setToOrtho(false) places the camera at half the screen size, and this translate brings it
    // back to the origin, so screen point (0,0) sits at the view centre. For example, on a
    // 1080x1920 screen the camera goes from (540,960) to (0,0).
    this.orthoCamera.translate(
        -Gdx.graphics.getWidth() / 2.0f, -Gdx.graphics.getHeight() / 2.0f, 0.0f);
    this.orthoCamera.update();

    final double screenWidth = Gdx.graphics.getWidth(), screenHeight = Gdx.graphics.getHeight();
    // The field of view comes from the screen size through CameraController.computeAngle, the same
    // call resize uses when the window changes.
    final double ray = CameraController.computeAngle((float) screenWidth, (float) screenHeight);
    this.perspectiveCamera =
        new PerspectiveCamera((float) ray, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    this.perspectiveCamera.position.set(this.cameraTarget);
    this.perspectiveCamera.lookAt(0.0f, 0.0f, 0.0f);
    // The near plane is at 200 units and the far plane at 50000. The starting point
    // (2000,2000,2000) is about 3464 units from the origin it looks at, so the origin lies between
    // the two planes.
    this.perspectiveCamera.near = 0.2f * 1000.0f;
    this.perspectiveCamera.far = 50000.0f;
    this.perspectiveCamera.update();

    // Registers this rig in the node registry singleton. Constructing another rig replaces the one
    // registered.
    SceneNodeRegistry.getInstance().engine = this;
    this.renderModeManager = renderModeManager;
  }

  @Override
  public void show() {}

  @Override
  public void hide() {}

  @Override
  public void pause() {}

  @Override
  public void resume() {}

  @Override
  public void update() {
    this.orthoCamera.update();
    this.perspectiveCamera.update();
  }

  @Override
  public void preRender() {
    // Runs before drawing: the scene is rendered through the perspective camera and overlays
    // through the orthographic one, with the 2D editor flag switched off.
    final PerspectiveCamera eye = this.perspectiveCamera;
    final OrthographicCamera screen = this.orthoCamera;
    SceneRenderer.getInstance().is2DEditor = false;
    SceneRenderer.getInstance().sceneCamera = eye;
    SceneRenderer.getInstance().overlayCamera = screen;
    // The shared projection is built only on the first call, from the screen size at that moment;
    // resize does not rebuild it.
    if (SceneRenderer.projection == null) {
      SceneRenderer.projection = new Matrix4();
      SceneRenderer.projection.setToOrtho2D(
          0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }
  }

  @Override
  public void resize(final int w, final int h) {
    if (this.perspectiveCamera != null) {
      // The comparison uses the viewport cast to int, so a resize to the same size leaves the
      // perspective camera untouched. The orthographic camera below is reset on every call
      // regardless.
      if (w != (int) this.perspectiveCamera.viewportWidth
          || h != (int) this.perspectiveCamera.viewportHeight) {
        this.perspectiveCamera.viewportWidth = w;
        this.perspectiveCamera.viewportHeight = h;
        // In AR, freeze and white page viewer modes the current field of view is kept, for example
        // one set by applyCameraDirection. In every other mode it is recomputed from the new size.
        if (this.renderModeManager.controller != RenderModeManager.RenderMode.RENDER_MODE_AR
            && this.renderModeManager.controller != RenderModeManager.RenderMode.RENDER_MODE_FREEZE
            && this.renderModeManager.controller
                != RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER) {
          this.perspectiveCamera.fieldOfView =
              (float) CameraController.computeAngle((float) w, (float) h);
        }
        this.perspectiveCamera.update();
      }
    }
    if (this.orthoCamera != null) {
      this.orthoCamera.setToOrtho(false, w, h);
      this.orthoCamera.update();
    }
  }

  @Override
  public void onCapturePose(final CameraDirectionData directionData) {
    if (this.perspectiveCamera != null) {
      // The vectors are copied, so later camera updates do not change the captured data.
      directionData.position = this.perspectiveCamera.position.cpy();
      directionData.direction = this.perspectiveCamera.direction.cpy();
      directionData.up = this.perspectiveCamera.up.cpy();
      directionData.fov = this.perspectiveCamera.fieldOfView;
    }
  }

  @Override
  public void applyCameraDirection(final CameraDirectionData directionData) {
    if (this.perspectiveCamera != null) {
      // Values are copied into the camera's own vectors, and all data fields must be non-null. No
      // update happens here, so the values apply after the next update.
      this.perspectiveCamera.position.set(directionData.position);
      this.perspectiveCamera.direction.set(directionData.direction);
      this.perspectiveCamera.up.set(directionData.up);
      this.perspectiveCamera.fieldOfView = directionData.fov;
    }
  }
}
