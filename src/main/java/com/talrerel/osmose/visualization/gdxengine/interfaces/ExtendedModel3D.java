/*
 * Extends Model3D with an index, separate x, y and z scale factors and an array of items, each set
 * through a plain setter. The constructor only forwards its three arguments to Model3D.
 */
package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.utils.Array;

public final class ExtendedModel3D<T> extends com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D<T> {
  public int     index;
  public float   scaleX;
  public float   scaleY;
  public float   scaleZ;
  public Array<T>        items;

  public ExtendedModel3D( T first, T second, com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D.Type t ) {
    super( first, second, t );
  }

  /**
   * Keeps the caller's array itself, so later changes to it are visible here.
   */
  public final void setItems( Array<T> items ) {
    this.items = items;
  }
  public final void setScaleX( float value ) {
    scaleX = value;
  }
  public final void setScaleY( float value ) {
    scaleY = value;
  }
  public final void setScaleZ( float value ) {
    scaleZ = value;
  }
  public final void setIndex( int value ) {
    index = value;
  }
}
