/*
 * Maps numbered tween types onto an orbit camera, so the tween engine can animate its heading
 * around the pivot, height, position, pivot, up vector, heading around a shared idle point, and
 * distance to the pivot. getValues reads the current state through captureState, and setValues
 * writes it back through applyState. Both use rotateAround and angleOf, which measure headings in
 * degrees on the XZ plane.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/**
 * Accessor responsible for animating various properties of an orbiting camera.
 */
public final class OrbitTweenAccessor implements TweenAccessor {
  /**
   * Optional fixed point the camera revolves around for the idle rotation.
   */
  private static Vector3 target;

  /**
   * Returns how many values were written, or -1 for an unknown type. The local target is the
   * camera's pivot, so types 4 and 7 read the pivot and not the static field.
   */
  @Override public int getValues( Object cameraObject, int tweenType, float[] returnValues ) {
    OrbitCameraController camera = (OrbitCameraController) cameraObject;
    Vector3 position = new Vector3();
    Vector3 target   = camera.pivot;
    Vector3 up       = new Vector3();
    camera.captureState( position, new Vector3(), up );
    switch ( tweenType ) {
      case 1: // angle around the pivot
        returnValues[ 0 ] = OrbitTweenAccessor.angleOf( position.cpy().sub( camera.pivot ) );
        return 1;
      case 2: // height
        returnValues[ 0 ] = position.y;
        return 1;
      case 3: // position
        returnValues[ 0 ] = position.x;
        returnValues[ 1 ] = position.y;
        returnValues[ 2 ] = position.z;
        return 3;
      case 4: // pivot
        returnValues[ 0 ] = target.x;
        returnValues[ 1 ] = target.y;
        returnValues[ 2 ] = target.z;
        return 3;
      case 5: // up vector
        returnValues[ 0 ] = up.x;
        returnValues[ 1 ] = up.y;
        returnValues[ 2 ] = up.z;
        return 3;
      case 6: // angle around the idle rotation point
        if ( OrbitTweenAccessor.target != null ) {
          returnValues[ 0 ] = OrbitTweenAccessor.angleOf( position.cpy().sub( OrbitTweenAccessor.target ) );
          return 1;
        }
        return 0;
      case 7: // distance to the pivot
        returnValues[ 0 ] = target.dst( position );
        return 1;
      default:
        return -1;
    }
  }

  /**
   * Each branch captures the current state, changes one property and applies it, and every path,
   * unknown types included, ends with camera.lookAt(position). Type 7 places the camera
   * newValues[0] units from the pivot, opposite the current view direction.
   */
  @Override public void setValues( Object cameraObject, int tweenType, float[] newValues ) {
    OrbitCameraController camera = (OrbitCameraController) cameraObject;
    final Vector3 position = new Vector3(), direction = new Vector3(), up = new Vector3();
    Vector3 target = camera.pivot;
    camera.captureState( position, direction, up );
    switch ( tweenType ) {
      case 1: // angle around the pivot
        position.set( OrbitTweenAccessor.rotateAround( newValues[ 0 ], position, camera.pivot ) );
        camera.applyState( position, direction, up );
        break;
      case 2: // height
        position.y = newValues[ 0 ];
        camera.applyState( position, direction, up );
        break;
      case 3: // position
        position.set( newValues[ 0 ], newValues[ 1 ], newValues[ 2 ] );
        camera.applyState( position, direction, up );
        break;
      case 4: // pivot
        camera.pivot = new Vector3( newValues[ 0 ], newValues[ 1 ], newValues[ 2 ] );
        break;
      case 5: // up vector
        up.set( new Vector3( newValues[ 0 ], newValues[ 1 ], newValues[ 2 ] ) );
        camera.applyState( position, direction, up );
        break;
      case 6: // angle around the idle rotation point
        if ( OrbitTweenAccessor.target != null ) {
          position.set( OrbitTweenAccessor.rotateAround( newValues[ 0 ], position, OrbitTweenAccessor.target ) );
          camera.applyState( position, direction, up );
        }
        break;
      case 7: // distance to the pivot
        position.set( target.cpy().add( direction.cpy().scl( -1 ).setLength( newValues[ 0 ] ) ) );
        camera.applyState( position, direction, up );
        break;
    }
    camera.lookAt( position );
  }

  /**
   * Mutates and returns localPosition. The first argument is taken as an absolute heading: the
   * offset from the pivot is rotated about Y by its difference from the current heading, which
   * keeps the height. For example, an offset at heading 90 with an argument of 120 turns by 30
   * degrees.
   */
  public static Vector3 rotateAround( float deltaAngle, Vector3 localPosition, Vector3 pivot ) {
    localPosition.sub( pivot );
    final float angle = OrbitTweenAccessor.angleOf( localPosition );
    localPosition.rotate( Vector3.Y, deltaAngle - angle );
    localPosition.add( pivot );
    return localPosition;
  }

  /**
   * Gives the heading in degrees from 0 to 360. acos of the dot with +Z yields 0 to 180, and this
   * is mirrored to 360 minus that when x is negative. So (1, 0, 0) gives 90, (0, 0, -1) gives 180
   * and (-1, 0, 0) gives 270, while a vector with no XZ part stays zero after nor and gives 90.
   */
  public static float angleOf( Vector3 distVec ) {
    // Rebinding the parameter to a new vector leaves the caller's vector unchanged.
    distVec = new Vector3( distVec.x, 0, distVec.z ).nor();
    final float zAngle = distVec.dot( Vector3.X );
    double angleTo = Math.abs( Math.acos( distVec.dot( Vector3.Z ) ) * MathUtils.radiansToDegrees );
    if( zAngle < 0 ) {
      angleTo = 360 - angleTo;
    }
    return (float) angleTo;
  }

  public static void setTarget( Vector3 target ) {
    OrbitTweenAccessor.target = target;
  }
}
