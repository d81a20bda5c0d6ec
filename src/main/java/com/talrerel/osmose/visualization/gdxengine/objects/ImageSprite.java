/*
 * Draws a texture at a screen position with a frame 3 pixels wider on each side, and hit-tests
 * touches against that framed rectangle. update() must run after the position or texture changes,
 * because containsPoint reads the rectangle stored by the last update.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.toolbar2.SceneWidget;

public final class ImageSprite extends EmptyRenderable {

  public final Vector2 position = new Vector2();
  private Texture texture;
  private final Rectangle bounds = new Rectangle();

  /**
   * Does nothing without a texture.
   */
  @Override
  public void drawSprites(final SpriteBatch b) {
    if (texture != null) {
      b.draw(texture, position.x, position.y);
    }
  }

  @Override
  public void drawShapes(final ShapeRenderer s) {
    final int padding = 3;
    if (texture != null) {
      s.setColor(Color.BLACK);
      s.rect(position.x - padding, position.y - padding, texture.getWidth() + padding * 2 , texture.getHeight() + padding * 2);
      s.setColor(Color.WHITE);
      s.rect(position.x, position.y, texture.getWidth(), texture.getHeight());
    }
  }

  /**
   * A non-null texture requires target to be a SceneWidget, whose baseX and baseY receive the
   * texture's width and height.
   */
  public void setTexture(final Texture texture) {
    this.texture = texture;
    if (texture != null) {
      ((SceneWidget) target).baseY = texture.getHeight();
      ((SceneWidget) target).baseX = texture.getWidth();
    }
  }

  @Override
  public boolean containsPoint(final Vector2 point) {
    // Before the first update with a texture, the bounds are an empty rectangle at the origin.
    return bounds.contains(point);
  }

  @Override
  public void update() {
    final int padding = 3;
    if (texture != null) {
      // A 64×32 texture at (10, 20) gives bounds (7, 17, 70, 38).
      bounds.set(position.x - padding, position.y - padding, texture.getWidth() + padding * 2, texture.getHeight() + padding * 2);
    }
  }
}
