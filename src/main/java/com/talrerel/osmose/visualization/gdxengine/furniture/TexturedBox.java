/*
 * A hidden, unregistered group that stores a width, height and texture for one Floor, which is
 * built on demand. The constructor moves the node by the normal argument.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.objects.Floor;

public final class TexturedBox extends Group {
  // members
  private final Vector3 position3 = new Vector3();
  private float width;
  private float height;
  private Texture texture;
  private Pixmap pixmap;

  // methods
  public TexturedBox(
      final Vector3 position,
      final Vector3 normal,
      final float width,
      final float height,
      final Texture texture,
      final String name) {
    super();
    this.setName(name);
    this.setRegistered(false);
    this.moving = false;
    this.visible = false;
    this.position3.set(position);
    this.width = width;
    this.height = height;
    this.texture = texture;
    this.pixmap = null;
    this.translate(normal, false);
  }

  /**
   * A texture given at construction is used first; otherwise a new Texture is made from the pixmap
   * if one is set. Each call adds a further Floor child.
   */
  public final void buildModel() {
    final Floor floor = new Floor();
    floor.width = this.width;
    floor.depth = this.height;
    floor.normal = this.position3;
    floor.origin = this.position;
    if (this.texture != null) {
      floor.texture = this.texture;
    } else if (this.pixmap != null) {
      floor.texture = new Texture(this.pixmap);
    }
    floor.setTarget(this);
    floor.build();
    this.addChild(floor);
  }
}
