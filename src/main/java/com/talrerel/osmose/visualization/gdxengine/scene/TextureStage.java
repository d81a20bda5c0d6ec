/*
 * A scene2d stage that shows one texture scaled to fit, with an overlay actor placed over exactly
 * the rectangle the image is drawn in. setTexture tears down any previous overlay and image,
 * builds new ones from the ShapeSource, sizes the overlay's world to the texture's pixel size, and
 * then layoutImage aligns the overlay with the fitted image. On desktop, arrow keys, letter keys
 * and the mouse wheel drive the overlay. Touch input reaches the overlay's gesture controller
 * through createInputProcessor. Toolbar phases are cached and relayed to the listener; points are
 * relayed only.
 */
package com.talrerel.osmose.visualization.gdxengine.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener;

import java.util.List;

/**
 * Shows a {@link Texture} with an {@link ImageOverlay} on top of it, and forwards
 * phases and points to a {@link GestureListener}.
 */
public final class TextureStage extends Stage implements GestureListener {
  /**
   * Null until a non-null texture is set, and set back to null when the texture is replaced; every
   * handler checks it before use.
   */
  public ImageOverlay overlay;
  private Image image;
  private Texture texture;
  /**
   * Last phases passed to setToolbarButtons, kept so that a listener set later still receives
   * them.
   */
  private GesturePhase[] phases;
  private GestureListener listener;
  /**
   * Asked for a new overlay on each setTexture call with a non-null texture.
   */
  private final ShapeSource overlayFactory;

  public TextureStage(Viewport viewport, ShapeSource overlayFactory) {
    super(viewport);
    this.overlayFactory = overlayFactory;
  }

  @Override
  public final void dispose() {
    // Stage resources are released first, then the overlay, then the image and texture through
    // clearImage.
    super.dispose();
    if (overlay != null) overlay.dispose();
    clearImage();
  }

  private void clearImage() {
    if (image != null) {
      image.remove();
      image = null;
    }
    if (texture != null) {
      // Disposes the pixmap taken from the texture data as well as the texture itself.
      texture.getTextureData().consumePixmap().dispose();
      texture.dispose();
      texture = null;
    }
  }

  /**
   * Stretches the image over the whole stage; Scaling.fit then letterboxes the texture inside it.
   * For example, an 800x600 stage with a 400x400 texture scales by min(2, 1.5) = 1.5, giving a
   * 600x600 image at x = 100 with the default centre alignment, and those are the bounds the
   * overlay receives.
   */
  final void layoutImage() {
    float stageWidth = getWidth();
    float stageHeight = getHeight();
    if (image != null) {
      image.setBounds(0, 0, stageWidth, stageHeight);
      if (overlay != null) {
        // getImageX and the related getters are only recomputed by layout(), so without this call
        // the overlay would take the previous size.
        image.layout();
        overlay.setBounds(
            image.getImageX(),
            image.getImageY(),
            image.getImageWidth(),
            image.getImageHeight());
      }
    }
  }

  @Override
  public final boolean keyUp(int keyCode) {
    // Only desktop applications react to these keys; every other platform goes straight to
    // Stage.keyUp.
    switch (Gdx.app.getType()) {
      case Desktop:
        switch (keyCode) {
          // Each arrow key scrolls the overlay by 16 units, with the sign opposite to the arrow
          // direction on both axes.
          case Input.Keys.UP:
            if (overlay != null) overlay.scroll(0, -16);
            break;
          case Input.Keys.DOWN:
            if (overlay != null) overlay.scroll(0, 16);
            break;
          case Input.Keys.LEFT:
            if (overlay != null) overlay.scroll(16, 0);
            break;
          case Input.Keys.RIGHT:
            if (overlay != null) overlay.scroll(-16, 0);
            break;
          case Input.Keys.R:
            if (overlay != null) overlay.redo();
            break;
          case Input.Keys.U:
            if (overlay != null) overlay.undo();
            break;
          case Input.Keys.SPACE:
            if (overlay != null) overlay.resetCamera();
            break;
          case Input.Keys.ENTER:
            if (overlay != null) {
              // The rendered pixmap is written as a PNG to a relative path and disposed right
              // after writing.
              final Pixmap bitmap = overlay.renderToPixmap(false);
              PixmapIO.writePNG(new FileHandle("testPixmap.png"), bitmap);
              bitmap.dispose();
            }
            break;
          case Input.Keys.FORWARD_DEL:
            if (overlay != null) overlay.clearShape();
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // Called for every key, so stage actors still get the event and the result comes from
    // Stage.keyUp.
    return super.keyUp(keyCode);
  }

  @Override
  public final boolean scrolled(float amountX, float amount) {
    switch (Gdx.app.getType()) {
      case Desktop:
        if (overlay != null) {
          // The raw pointer position is converted with the overlay's parentToLocalCoordinates and
          // truncated to ints. The wheel amount is scaled by 50, so one notch (amount 1) gives a
          // zoom step of 50.
          Vector2 pos = overlay.parentToLocalCoordinates(
              new Vector2(Gdx.input.getX(), Gdx.input.getY()));
          overlay.zoom((int) pos.x, (int) pos.y, (int) (amount * 50));
        }
        break;
      default:
        break;
    }
    return super.scrolled(amountX, amount);
  }

  /**
   * The touch input of the current overlay, for after the stage's own actors.
   */
  final InputProcessor createInputProcessor() {
    // The adapter reads the overlay field at event time, so it follows texture changes. It returns
    // false when no overlay exists.
    return new InputAdapter() {
      @Override
      public boolean touchDown(int x, int y, int pointer, int button) {
        return overlay != null && overlay.touchGestures.touchDown(x, y, pointer, button);
      }

      @Override
      public boolean touchDragged(int x, int y, int pointer) {
        return overlay != null && overlay.touchGestures.touchDragged(x, y, pointer);
      }

      @Override
      public boolean touchUp(int x, int y, int pointer, int button) {
        return overlay != null && overlay.touchGestures.touchUp(x, y, pointer, button);
      }
    };
  }

  /**
   * Changes the texture shown on the drawArea. Disposes the previous if set
   */
  public final void setTexture(Texture texture) {
    // The old overlay has its camera reset, is detached and is disposed before anything new is
    // built.
    if (overlay != null) {
      overlay.resetCamera();
      overlay.remove();
      overlay.dispose();
      overlay = null;
    }
    clearImage();
    this.texture = texture;
    // With a null texture, the stage is left with no image and no overlay.
    if (texture != null) {
      image = new Image();
      image.setScaling(Scaling.fit);
      image.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));

      overlay = overlayFactory.getShape();
      overlay.worldSize.x = texture.getWidth();
      overlay.worldSize.y = texture.getHeight();
      // Initial zoom is the texture width divided by the overlay's width as returned by the
      // factory, before layout; e.g. 1000 / 500 gives 2.
      overlay.polygonModel.setZoom(overlay.worldSize.x / overlay.getWidth());
      addActor(image);
      addActor(overlay);
      // Runs after both actors are added, so the overlay starts aligned with the fitted image.
      layoutImage();
    }
  }

  /**
   * Sets the GestureListener.
   * Transfers the current phases to the listener.
   */
  public final void setListener(GestureListener listener) {
    this.listener = listener;
    // Replays the cached phases to the new listener.
    if (phases != null) setToolbarButtons(phases);
  }

  @Override
  public final void setToolbarButtons(GesturePhase... phases) {
    // Cached even when no listener is set yet.
    this.phases = phases;
    if (listener != null) listener.setToolbarButtons(phases);
  }

  @Override
  public final void setPoints(List<Vector2> list) {
    // Points are not cached and are dropped while no listener is set.
    if (listener != null) listener.setPoints(list);
  }
}
